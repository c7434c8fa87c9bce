package com.client;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;
import unnamed.Billing;
import unnamed.GfxUtil;

public final class InputState {
    private static String pendingName;

    static int state;
    static Vector lines;
    private Vector entries = new Vector();
    public static Vector choices = null;
    static String scriptName;
    private int pc;
    static String[] symbols;
    static int symbolCount;
    static int[] symbolValues;
    boolean restoringSave;
    private GameCanvas game;
    private String[] arguments;
    private int choice = -1;
    short taskId;

    public InputState(GameCanvas canvas) {
        arguments = new String[2];
        game = canvas;
        loadSymbols();
    }

    private void loadSymbols() {
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(getClass().getResourceAsStream("/script.tbd"));
            symbolCount = stream.readInt();
            symbols = new String[symbolCount];
            symbolValues = new int[symbolCount];
            for (int i = 0; i < symbolCount; i++)
                symbols[i] = stream.readUTF();

        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
        }
    }

    final void run() {
        lines = new Vector(150);
        for (int i = 0; i < symbolValues.length; i++)
            symbolValues[i] = 0;

        state = 3;
        while (state != 5)
            step();
    }

    final boolean loadScript(String filename) {
        state = 4;

        pc = 0;
        if (filename == null)
            return false;
        if (filename.trim().length() <= 0)
            return false;
        scriptName = filename;
        DataInputStream stream;
        stream = new DataInputStream(getClass().getResourceAsStream("/script" + filename));
        lines.removeAllElements();
        try {
            do {
                if (stream.available() == 0)
                    break;
                String s = stream.readUTF();
                lines.addElement(s);
            } while (true);
        } catch (EOFException eofexception) {
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        try {
            stream.close();
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
        state = 3;
        return true;
    }

    final void step() {
        if (state != 3)
            return;
        if (pc >= lines.size()) {
            state = 5;
            if (game.engagedNpc)
                game.turnBattle.startBattle();
            lines.removeAllElements();
            System.gc();
            return;
        }
        String s = (String) lines.elementAt(pc);
        if (s.charAt(s.length() - 1) == ':') {
            pc++;
            return;
        }
        switch (s.charAt(0)) {
            // conditional block: when the condition fails, skip to the matching end marker
            case 0: {
                int depth = getIntArg(s, 2);
                String condition = getArg(s, 1);
                int andIndex = condition.indexOf("&&");
                int orIndex = condition.indexOf("||");
                String left = "";
                String right = "";
                if (andIndex > 0) {
                    left = condition.substring(0, andIndex).trim();
                    right = condition.substring(andIndex + 2, condition.length()).trim();
                }
                if (orIndex > 0) {
                    left = condition.substring(0, orIndex).trim();
                    right = condition.substring(orIndex + 2, condition.length()).trim();
                }
                if (andIndex > 0 ? !evaluateCondition(left) || !evaluateCondition(right)
                        : orIndex > 0 ? !evaluateCondition(left) && !evaluateCondition(right)
                        : !evaluateCondition(condition)) {
                    for (int k = pc; k < lines.size(); k++) {
                        String line = (String) lines.elementAt(k);
                        if (depth == 0 && line.compareTo(String.valueOf('\u0001')) == 0
                                || depth > 0 && line.compareTo(String.valueOf('\u0001') + depth) == 0)
                            break;
                        pc++;
                    }
                    break;
                }
                if (GameCanvas.skipFlag)
                    GameCanvas.skipFlag = false;
                break;
            }

            case 2:
                pc = lines.size();
                break;

            // assignment: name = value, or name = left op right
            case 3: {
                String operators[] = {"+", "-", "*", "/", "%"};
                String expression = s.substring(1, s.length()).trim();
                int target = indexOfSymbol(extractToken(expression, 1, "="));
                int equalsIndex = expression.indexOf('=');
                int opIndex = 0;
                int op = -1;
                for (int i = 0; i < operators.length; i++)
                    if ((opIndex = expression.indexOf(operators[i])) >= 0) {
                        op = i;
                        break;
                    }

                if (op >= 0) {
                    String left = expression.substring(equalsIndex + 1, opIndex).trim();
                    String right = expression.substring(opIndex + 1, expression.length()).trim();
                    int lhs;
                    if ((lhs = symbolValue(left)) == 0)
                        lhs = parseInteger(left);
                    int rhs;
                    if ((rhs = symbolValue(right)) == 0)
                        rhs = parseInteger(right);
                    int result = 0;
                    switch (op) {
                        case 0:
                            result = lhs + rhs;
                            break;
                        case 1:
                            result = lhs - rhs;
                            break;
                        case 2:
                            result = lhs * rhs;
                            break;
                        case 3:
                            if (rhs != 0)
                                result = lhs / rhs;
                            break;
                        case 4:
                            if (rhs != 0)
                                result = lhs % rhs;
                            break;
                    }
                    setSymbol(symbols[target], result);
                    break;
                }
                String value = expression.substring(equalsIndex + 1, expression.length()).trim();
                if (indexOfSymbol(value) >= 0) {
                    setSymbol(symbols[target], symbolValue(value));
                    break;
                }
                setSymbol(symbols[target], parseInteger(value));
                break;
            }

            case 4: {
                String names[] = new String[10];
                String directions[] = new String[10];
                int distances[] = new int[10];
                boolean mirrors[] = new boolean[10];
                int longest = 0;
                for (int i = 0; i < 10; i++) {
                    names[i] = getArg(s, (i << 2) + 1);
                    directions[i] = getArg(s, (i << 2) + 2);
                    distances[i] = getIntArg(s, (i << 2) + 3);
                    mirrors[i] = getBoolArg(s, (i << 2) + 4);
                    if (names[i] == null)
                        break;
                    if (distances[i] > longest)
                        longest = distances[i];
                    configureActor(findActor(names[i]), parseKind(directions[i].toLowerCase()), distances[i], mirrors[i]);
                }

                for (int i = 0; i < 10; i++)
                    if (distances[i] == longest) {
                        game.heroName = names[i];
                        break;
                    }

                break;
            }

            case 5:
                try {
                    if (getArg(s, 1).equals("/m_lingyincun.s")) {
                        state = 4;
                        boolean loaded = Billing.purchase(GameMidlet.instance, GameMidlet.canvas, 0, 0);
                        if (loaded)
                            loadScript(getArg(s, 1));
                        else
                            GameMidlet.canvas.loadImages();
                        loadScript(getArg(s, 1));
                    } else {
                        loadScript(getArg(s, 1));
                    }
                    pc = -1;
                    state = 3;
                } catch (Exception exception) {
                }
                break;

            case 6: {
                String name = getArg(s, 1);
                GameCanvas.state = 5;
                GameScreen.prepareLoading();
                GameCanvas.paused = false;
                if (GameCanvas.hero != null)
                    GameCanvas.hero.animMode = 1;
                game.placeName = name;
                GameCanvas.placeNameTimer = 0;
                GameCanvas.frameCounter = 0;
                break;
            }

            case 7:
                restoreView();
                break;

            case 8:
                pendingName = getArg(s, 1);
                game.loadLevel(pendingName);
                break;

            case 9:
                setPositions(getIntArg(s, 1), getIntArg(s, 2), getArg(s, 3).toLowerCase(), getIntArg(s, 4), getIntArg(s, 5));
                break;

            case 10:
                GameCanvas.hero.setDirection(parseKind(getArg(s, 1).toLowerCase()));
                for (int i = 1; i < GameCanvas.heroes.size(); i++)
                    ((Actor) GameCanvas.heroes.elementAt(i)).dir = GameCanvas.hero.dir;
                break;

            case 11:
                spawnActor(getArg(s, 1), getIntArg(s, 2), parseKind(getArg(s, 3).toLowerCase()), getIntArg(s, 4), getIntArg(s, 5), getArg(s, 6), getIntArg(s, 7), getIntArg(s, 8), getIntArg(s, 9),
                        getBoolArg(s, 10));
                break;

            case 12:
                hideActors(getArg(s, 1));
                break;

            case 13:
                findActor(getArg(s, 1)).setDirection(parseKind(getArg(s, 2).toLowerCase()));
                break;

            case 14:
                game.heroName = GameCanvas.hero.label;
                configureActor(GameCanvas.hero, parseKind(getArg(s, 1).toLowerCase()), getIntArg(s, 2), getBoolArg(s, 3));
                break;

            case 15:
                game.heroName = getArg(s, 1);
                configureActor(findActor(game.heroName), parseKind(getArg(s, 2).toLowerCase()), getIntArg(s, 3), getBoolArg(s, 4));
                break;

            case 17: {
                String label = getArg(s, 1);
                String text = getArg(s, 2);
                int face = getIntArg(s, 3);
                getIntArg(s, 4);
                boolean modal = getBoolArg(s, 5);

                game.lineIndex = 0;
                game.textPhase = 0;
                game.textCharIndex = 0;
                game.textDone = false;
                game.talkText = label;
                GameCanvas.dialogLines = GameCanvas.wrapText(text, 264);
                // A negative face id shows the dialog without a face.
                game.dialogFace = null;
                if (face >= 0) {
                    game.dialogFace = new FaceSpriteTable(face);
                    game.dialogFace.startTalk();
                }
                if (!modal)
                    GameCanvas.state = 10;
                else
                    GameCanvas.state = 15;
                state = 4;
                break;
            }

            case 18:
                showDialog(getArg(s, 1), getIntArg(s, 2), getBoolArg(s, 3), getBoolArg(s, 4), (byte) 0);
                break;

            case 19:
                setEntry(getIntArg(s, 1), getIntArg(s, 2), getArg(s, 3));
                break;

            case 20:
                findActor(getArg(s, 1)).type = (byte) getIntArg(s, 2);
                break;

            case 23:
                findActor(getArg(s, 1)).mirrored = getBoolArg(s, 2);
                break;

            case 24: {
                String names[] = new String[10];
                String directions[] = new String[10];
                for (int i = 0; i < 10; i++) {
                    names[i] = getArg(s, (i << 1) + 1);
                    directions[i] = getArg(s, (i << 1) + 2);
                    if (names[i] == null)
                        break;
                    findActor(names[i]).setDirection(parseKind(directions[i].toLowerCase()));
                }

                break;
            }

            case 25:
                getArg(s, 1);
                break;

            case 27: {
                int count = 0;
                for (boolean more = true; more;)
                    if (getArg(s, count + 2) != null && !getArg(s, count + 2).equals(""))
                        count++;
                    else
                        more = false;

                // task prompt: accept (GameScreen 110) or, once accepted, finish (111); the choice
                // runs one of the two scripts, as the inn's 'R' does
                taskId = (short) getIntArg(s, 1);
                arguments[0] = getArg(s, 2);
                arguments[1] = getArg(s, 3);
                GameScreen.createOverlay(240, 100, -1442840576);
                game.sceneManager.setState(SaveStats.canFinish(taskId) ? (byte) 111 : (byte) 110);
                GameCanvas.state = 6;
                state = 4;
                break;
            }

            case 29:
                GameCanvas.playMusic((byte) getIntArg(s, 1));
                break;

            case 31:
                EquipFormula.addGold(getIntArg(s, 1));
                break;

            case 33: // '!'
                getArg(s, 1);
                game.battle = new BattleScreen(game, getIntArg(s, 1));
                game.battle.init();
                GameCanvas.battleActive = true;
                GameCanvas.state = 60;
                state = 4;
                break;

            case 34: { // '"'
                int duration = getIntArg(s, 1);
                if (duration <= 0)
                    duration = 1000;
                showDialog("", duration, false, false, (byte) 0);
                break;
            }

            case 35: // '#'
                moveActorToGroup(getArg(s, 1), getBoolArg(s, 2), getBoolArg(s, 3));
                break;

            case 36: { // '$'
                int count = 0;
                for (boolean more = true; more;)
                    if (getIntArg(s, count + 1) > 0)
                        count++;
                    else
                        more = false;

                game.turnBattle.extraValues = new int[count];
                for (int i = 0; i < count; i++)
                    game.turnBattle.extraValues[i] = getIntArg(s, i + 1);

                break;
            }

            case 37: // '%'
                if (getBoolArg(s, 1))
                    GameCanvas.hero.type = 4;
                else
                    GameCanvas.hero.type = 0;
                break;

            case 42: // '*'
                GameCanvas.paused = getBoolArg(s, 1);
                break;

            case 44: // ','
                levelUpTo(getArg(s, 1), getIntArg(s, 2));
                break;

            case 45: // '-'
                reorderActors(getIntArg(s, 1));
                break;

            case 46: { // '.'
                game.pendingDx = getIntArg(s, 1);
                game.pendingDy = getIntArg(s, 2);
                game.pendingStep = getIntArg(s, 3);
                GameCanvas.state = 23;
                state = 4;
                break;
            }

            case 47: // '/'
                for (int i = 0; i < GameCanvas.activeParty.length; i++)
                    if (GameCanvas.activeParty[i] != null)
                        GameCanvas.activeParty[i].fullRestore();

                break;

            case 48: { // '0'
                game.weatherType = getIntArg(s, 1);
                game.weatherCount = getIntArg(s, 2);
                break;
            }

            case 49: { // '1'
                int x = getIntArg(s, 1);
                int y = getIntArg(s, 2);
                game.map.setTile(x, y, getBoolArg(s, 3));
                break;
            }

            // music
            case 53: // '5'
                if (GameCanvas.music != null) {
                    GameCanvas.music.release();
                    GameCanvas.music = null;
                }
                break;

            case 60: // '<'
                GameCanvas.state = 19;
                startChoice(s);
                break;

            // fade screen
            case 61: { // '='
                game.fadeColor = parseHex(s, 1);
                game.fadeTimer = getIntArg(s, 2);
                break;
            }

            case 63: { // '?'
                int itemId = getIntArg(s, 1);
                int count = getIntArg(s, 2);
                boolean showName = getBoolArg(s, 3);
                EquipFormula.addItem((short) itemId, (short) count);
                if (showName)
                    showDialog(EquipFormula.getName(itemId), 1000, true, false, (byte) 0);
                break;
            }

            case 64: // '@'
                setPath(s);
                break;

            case 65: // 'A'
                SaveStats.mainMission = getIntArg(s, 1);
                break;

            case 68: // 'D'
                raiseSkillLevel(getArg(s, 1), getIntArg(s, 2), getIntArg(s, 3));
                break;

            case 69: // 'E'
                setEquipment(getArg(s, 1), getIntArg(s, 2), getIntArg(s, 3), getIntArg(s, 4), getIntArg(s, 5));
                break;

            case 71: // 'G'
                setPartyActive(getBoolArg(s, 1));
                break;

            case 72: // 'H'
                giveCultivation(getArg(s, 1), getIntArg(s, 2));
                break;

            case 79: { // 'O'
                int fps = getIntArg(s, 1);
                GameCanvas.timeStep = GameCanvas.targetTimeStep;
                int step = 1000 / fps;
                GameCanvas.targetTimeStep = 1000 / fps;
                if (step == 10)
                    GameCanvas.slowMode = false;
                else
                    GameCanvas.slowMode = true;
                break;
            }

            case 81: { // 'Q'
                s = s.substring(1, s.length());
                GameCanvas.paused = false;
                short values[] = GfxUtil.splitToShorts(s, ',');
                GameCanvas.state = 15;
                game.turnBattle.startCustomBattle(values);
                break;
            }

            case 82: { // 'R'
                int price = getIntArg(s, 1);
                String tooPoorFile = getArg(s, 2);
                String cancelFile = getArg(s, 3);
                GameCanvas.innPrice = price;
                arguments[0] = tooPoorFile;
                arguments[1] = cancelFile;
                GameCanvas.state = 8;
                break;
            }

            case 83: // 'S'
                GameCanvas.showBottomBar = getBoolArg(s, 1);
                break;

            case 84: // 'T'
                GameCanvas.musicEnabled = getBoolArg(s, 1);
                break;

            case 85: // 'U'
                game.loadImages();
                break;
        }
        pc++;
    }

    private static int parseKind(String s) {
        int i = 1;
        if(s.compareTo("u") == 0 || s.compareTo("0") == 0)
            i = 0;
        else
            if(s.compareTo("r") == 0 || s.compareTo("1") == 0)
                i = 3;
            else
                if(s.compareTo("l") == 0 || s.compareTo("2") == 0)
                    i = 2;
                else
                    if(s.compareTo("d") == 0 || s.compareTo("3") == 0)
                        i = 1;
                    else
                        if(s.compareTo("4") == 0)
                            i = 4;
                        else
                            if(s.compareTo("5") == 0)
                                i = 5;
                            else
                                if(s.compareTo("6") == 0)
                                    i = 6;
                                else
                                    if(s.compareTo("7") == 0)
                                        i = 7;
                                    else
                                        if(s.compareTo("8") == 0)
                                            i = 8;
        return i;
    }

    // operators: '<', '=', '>', '!' (not equal), ']' (at least), '[' (at most)
    private static boolean evaluateCondition(String s) {
        String operators[] = {"<", "=", ">", "!", "]", "["};
        int op = 0;
        int opIndex = 0;

        for(int l = 0; l < operators.length; l++)
            if((opIndex = s.indexOf(operators[l])) >= 0) {
                op = l;
                break;
            }

        int lhs = symbolValue(s.substring(0, opIndex));
        String right = s.substring(opIndex + 1, s.length());
        int rhs = symbolValue(right);
        if(symbolValue(right) == 0)
            rhs = parseInteger(s.substring(opIndex + 1, s.length()));
        if(opIndex < 0)
            return false;
        switch(op) {
            default:
                break;

            case 0: // '\0'
                if(lhs >= rhs)
                    return false;
                break;

            case 1: // '\001'
                if(lhs != rhs)
                    return false;
                break;

            case 2: // '\002'
                if(lhs <= rhs)
                    return false;
                break;

            case 3: // '\003'
                if(lhs == rhs)
                    return false;
                break;

            case 4: // '\004'
                if(lhs < rhs)
                    return false;
                break;

            case 5: // '\005'
                if(lhs > rhs)
                    return false;
                break;
        }
        return true;
    }

    private static int indexOfSymbol(String s) {
        int index = -1;
        for(int k = 0; k < symbolCount; k++)
            try {
                if(symbols[k].toLowerCase().compareTo(s.toLowerCase()) != 0)
                    continue;
                index = k;
                break;
            } catch(Exception exception) {
            }

        return index;
    }

    private static int symbolValue(String s) {
        for(int i = 0; i < symbolCount; i++)
            if(symbols[i].toLowerCase().compareTo(s.toLowerCase()) == 0)
                return symbolValues[i];

        return 0;
    }

    private static String getArg(String s, int i) {
        try {
            s = s.substring(1, s.length()).trim();
            if(s.length() <= 0)
                return null;
            s = s + ",";
            s = extractToken(s, i, ",");
        } catch(Exception exception) {
            return null;
        }
        return s;
    }

    private boolean getBoolArg(String s, int i) {
        try {
            if((getArg(s, i)).toLowerCase().compareTo("true") != 0)
                return false;
        } catch(Exception exception) {
            return false;
        }
        return true;
    }

    private int getIntArg(String s, int i) {
        try {
            String name;
            if(indexOfSymbol(name = (getArg(s, i)).trim()) >= 0)
                return symbolValue(name);
            return parseInteger(getArg(s, i));
        } catch(Exception exception) {
            return 0;
        }
    }

    private static int countArgs(String s) {
        int i = 0;
        char chars[] = s.toCharArray();
        for(int k = 0; k < chars.length; k++)
            if(chars[k] == ',' && k + 1 < chars.length)
                i++;
        i++;
        return i;
    }

    private static int pow16(int i, int j) {
        int k = 1;
        for(int l = 0; l < j; l++)
            k <<= 4;

        return k;
    }

    // always reads the first argument as a hexadecimal number
    private final int parseHex(String s, int i) {
        int value = 0;
        try {
            s = getArg(s, 1).trim();
            char chars[] = s.toCharArray();
            for(int l = 0; l < chars.length; l++) {
                char c = chars[l];
                int digit = 0;
                switch(c) {
                    case 48: // '0'
                    case 49: // '1'
                    case 50: // '2'
                    case 51: // '3'
                    case 52: // '4'
                    case 53: // '5'
                    case 54: // '6'
                    case 55: // '7'
                    case 56: // '8'
                    case 57: // '9'
                        digit = Integer.parseInt((new StringBuffer()).append(c).toString());
                        break;

                    case 97: // 'a'
                    case 65: // 'A'
                        digit = 10;
                        break;

                    case 98: // 'b'
                    case 66: // 'B'
                        digit = 11;
                        break;

                    case 99: // 'c'
                    case 67: // 'C'
                        digit = 12;
                        break;

                    case 100: // 'd'
                    case 68: // 'D'
                        digit = 13;
                        break;

                    case 101: // 'e'
                    case 69: // 'E'
                        digit = 14;
                        break;

                    case 102: // 'f'
                    case 70: // 'F'
                        digit = 15;
                        break;
                }
                value += digit * pow16(16, chars.length - 1 - l);
            }

        } catch(Exception exception) {
            return 0;
        }
        return value;
    }

    static void setSymbol(String name, int value) {
        symbolValues[indexOfSymbol(name)] = value;
    }

    final void syncMoney() {
        setSymbol("money", EquipFormula.getGold());
    }

    static void setState(int i) {
        state = i;
    }

    // returns the n-th (1-based) token of s separated by separator, or null when there is none
    private static String extractToken(String s, int n, String separator) {
        if(n <= 0)
            return null;
        int start = 0;
        int end = 0;
        for(int k = 0; k < n; k++) {
            if(k == 0)
                start = end;
            else
                start = end + separator.length();
            if(start >= s.length())
                return null;
            end = s.indexOf(separator, start);
        }

        if(end == -1)
            return s.substring(start).trim();
        return s.substring(start, end).trim();
    }

    private static int parseInteger(String s) {
        int i = 0;
        try {
            i = Integer.valueOf(s).intValue();
        } catch(Exception exception) {
            return 0;
        }
        return i;
    }

    private void restoreView() {
        if(restoringSave) {
            restoringSave = false;
            GameCanvas.scrollX = game.lastScrollX;
            GameCanvas.scrollY = game.lastScrollY;
            game.cameraX = 0;
            game.cameraY = 0;
            GameCanvas.hero.posX = game.heroStartX;
            GameCanvas.hero.posY = game.heroStartY;
            GameCanvas.hero.dir = game.heroStartDir;
            for(int i = 1; i < GameCanvas.heroes.size(); i++) {
                Actor follower = (Actor)GameCanvas.heroes.elementAt(i);
                follower.posX = GameCanvas.hero.posX;
                follower.posY = GameCanvas.hero.posY;
                follower.dir = GameCanvas.hero.dir;
            }
            for(int i = 0; i < game.heroTrail.length; i++) {
                game.heroTrail[i][0] = GameCanvas.hero.posX;
                game.heroTrail[i][1] = GameCanvas.hero.posY;
                game.heroTrail[i][2] = GameCanvas.hero.dir;
            }
        }
        GameCanvas.placeNameTimer = 0;
        GameCanvas.state = 18;
    }

    private void setPositions(int tileX, int tileY, String direction, int offsetX, int offsetY) {
        for(int i = 0; i < GameCanvas.heroes.size(); i++) {
            Actor actor = (Actor)GameCanvas.heroes.elementAt(i);
            actor.posX = tileX * game.map.tileWidth + offsetX;
            actor.posY = tileY * game.map.tileHeight + offsetY;
            actor.dir = (byte)parseKind(direction);
            actor.active = true;
        }

        for(int j = 0; j < game.heroTrail.length; j++) {
            game.heroTrail[j][0] = GameCanvas.hero.posX;
            game.heroTrail[j][1] = GameCanvas.hero.posY;
            game.heroTrail[j][2] = GameCanvas.hero.dir;
        }

        game.centerCamera();
        game.map.redraw = true;
    }

    private void setEntry(int x, int y, String s) {
        boolean found = false;
        if(s == null)
            s = "";
        for(int k = 0; k < entries.size(); k++) {
            Point point = (Point)entries.elementAt(k);
            if(point.x != x || point.y != y)
                continue;
            found = true;
            if(s.length() == 0)
                entries.removeElementAt(k);
            break;
        }

        if(!found && s.length() > 0)
            entries.addElement(new Point(x, y, s));
    }

    public final void setChoice(int i) {
        choice = i;
    }

    /**
     * Runs the script file chosen by setChoice (opcode 'R' stores them), or goes on with the
     * current script when no choice is set or its file is empty. The choice is used once. The inn
     * (state 8) and the last reward panel (state 11) go back to the map, where the script runs.
     */
    public final void resume() {
        if(choice >= 0 && arguments[choice] != null && arguments[choice].length() > 0)
            loadScriptAt(choice);
        choice = -1;
        state = 3;
        if(GameCanvas.state == 8 || GameCanvas.state == 11)
            GameCanvas.state = 18;
    }

    /**
     * The dialog of opcode 17. Only the first face id is shown, as in opcode 17.
     */
    public final void showDialog(String speaker, String text, int face, int face2, boolean modal) {
        game.lineIndex = 0;
        game.textPhase = 0;
        game.textCharIndex = 0;
        game.textDone = false;
        game.talkText = speaker;
        GameCanvas.dialogLines = GameCanvas.wrapText(text, 264);
        game.dialogFace = null;
        if(face >= 0) {
            game.dialogFace = new FaceSpriteTable(face);
            game.dialogFace.startTalk();
        }
        if(!modal)
            GameCanvas.state = 10;
        else
            GameCanvas.state = 15;
        state = 4;
    }

    final void showDialog(String text, int duration, boolean active, boolean lightText, byte mode) {
        game.panelCounter = 0;
        game.panelTimer = duration;
        GameCanvas.pendingAction = mode;
        game.panelVisible = lightText;
        GameCanvas.panelOptions = GameCanvas.wrapText(text, 280);
        int y = (240 - (GameCanvas.panelOptions.length * GameCanvas.lineHeight)) / 2;
        GameCanvas.panel = new Menu(GameCanvas.panelOptions, 8, y, GameCanvas.panelOptions.length, 1, 240 - 32);
        if(duration == 0)
            GameCanvas.panel.wrapEnabled = true;
        GameCanvas.panel.active = active;
        GameCanvas.panel.visible = true;
        GameCanvas.panel.height = (320 - GameCanvas.panel.getContentHeight()) / 2;
        GameCanvas.panel.width = (240 - GameCanvas.panel.maxItemWidth * GameCanvas.panel.columnCount) / 2;
        if(!lightText)
            GameCanvas.panel.scrollOffset = 0;
        else
            GameCanvas.panel.scrollOffset = 0xffffff;
        GameCanvas.state = 11;
        state = 4;
    }

    private void configureActor(Actor actor, int direction, int tiles, boolean mirrored) {
        actor.moveDir = (byte)direction;
        actor.stepCount = 0;
        actor.moveSteps = (tiles * game.map.tileWidth) / actor.stepSize();
        actor.moving = true;
        actor.mirrored = mirrored;
        state = 4;
    }

    final Actor spawnActor(String label, int spriteId, int direction, int tileX, int tileY, String script, int type, int offsetX, int offsetY, boolean mirrored) {
        state = 4;
        Actor actor = new Actor(spriteId);
        if(direction < 4) {
            actor.dir = (byte)direction;
        } else {
            actor.action = (byte)direction;
            actor.frame = 0;
            actor.frameTimer = 0;
            actor.actionDone = false;
            actor.dir = -1;
        }
        actor.label = label;
        if(script != null && !script.equals(""))
            actor.script = script;
        actor.posX = tileX * game.map.tileWidth + offsetX;
        actor.posY = tileY * game.map.tileHeight + offsetY;
        actor.type = (byte)type;
        if(actor.type == 1 || actor.type == 6) {
            actor.targetX = actor.posX;
            actor.targetY = actor.posY;
        }
        if(actor.type == 6)
            actor.speed = 20;
        if(restoringSave && actor.overlaps(game.heroStartX, game.heroStartY, GameCanvas.hero.anim.width, GameCanvas.hero.anim.height)) {
            actor.posY += game.map.tileHeight;
            if(!game.canMove(actor)) {
                actor.posY -= game.map.tileHeight << 1;
            }
            if(!game.canMove(actor)) {
                actor.posX += game.map.tileWidth;
            }
            if(!game.canMove(actor)) {
                actor.posX -= game.map.tileWidth << 1;
            }
        }
        GameCanvas.actors.addElement(actor);
        if(type == 0)
            GameCanvas.heroes.addElement(actor);
        state = 3;
        actor.anim.setMirrored(mirrored);
        return actor;
    }

    private void hideActors(String label) {
        game.quitRequested = false;
        for(int i = 1; i < GameCanvas.actors.size(); i++) {
            Actor actor = (Actor)GameCanvas.actors.elementAt(i);
            if(!actor.label.equals(label))
                continue;
            actor.active = false;
            actor.type = actor.type != 1 ? (byte)7 : 10;
        }

    }

    private void setPath(String s) {
        GameCanvas.shopItems = new short[countArgs(s)][2];
        for(int i = 0; i < GameCanvas.shopItems.length; i++) {
            GameCanvas.shopItems[i][0] = (short)getIntArg(s, i + 1);
            GameCanvas.shopItems[i][1] = 1;
        }

        GameCanvas.state = 7;
    }

    private static int indexOfActor(String label, int group) {
        Vector vector = GameCanvas.actors;
        if(group == 0)
            vector = GameCanvas.heroes;
        for(int k = 0; k < vector.size(); k++)
            if(label.equals(((Actor)vector.elementAt(k)).label))
                return k;

        return -1;
    }

    static Actor findActor(String label) {
        if(label == null)
            return null;
        for(int i = 0; i < GameCanvas.actors.size(); i++)
            if(((Actor)GameCanvas.actors.elementAt(i)).label.equals(label))
                return (Actor)GameCanvas.actors.elementAt(i);

        return null;
    }

    private void syncActorArrays() {
        game.partnerIds = new int[GameCanvas.heroes.size()];
        game.partnerNames = new String[GameCanvas.heroes.size()];
        for(int i = 0; i < GameCanvas.heroes.size(); i++) {
            Actor actor = (Actor)GameCanvas.heroes.elementAt(i);
            game.partnerIds[i] = actor.spriteId;
            game.partnerNames[i] = actor.label;
        }

    }

    private void moveActorToGroup(String label, boolean join, boolean keepPositions) {
        int index;
        if(join) {
            index = indexOfActor(label, 1);
            if(index < 0)
                return;
            Actor actor = (Actor)GameCanvas.actors.elementAt(index);
            actor.type = 0;
            GameCanvas.heroes.addElement(actor);
            GameCanvas.addPartner(label);
            GameCanvas.partySize++;
        } else {
            index = indexOfActor(label, 0);
            if(index < 0)
                return;
            GameCanvas.heroes.removeElementAt(index);
            index = indexOfActor(label, 1);
            ((Actor)GameCanvas.actors.elementAt(index)).type = 2;
            ((Actor)GameCanvas.actors.elementAt(index)).movedThisFrame = false;
            GameCanvas.removePartner(label);
            GameCanvas.partySize--;
        }
        syncActorArrays();
        if(!keepPositions) {
            for(int j = 1; j < GameCanvas.heroes.size(); j++) {
                Actor follower = (Actor)GameCanvas.heroes.elementAt(j);
                follower.posX = game.heroTrail[j << 2][0];
                follower.posY = game.heroTrail[j << 2][1];
                follower.dir = (byte)game.heroTrail[j << 2][2];
            }

        }
    }

    private void reorderActors(int leaderId) {
        int ids[] = new int[GameCanvas.heroes.size()];
        int oldLeaderId = 0;
        for(int j = 0; j < ids.length; j++) {
            Actor actor = (Actor)GameCanvas.heroes.elementAt(j);
            if(j == 0) {
                oldLeaderId = actor.spriteId;
            } else if(actor.spriteId == leaderId) {
                ids[0] = actor.spriteId;
                ids[j] = oldLeaderId;
            } else {
                ids[j] = actor.spriteId;
            }
        }

        GameCanvas.heroes.removeAllElements();
        for(int l = 0; l < ids.length; l++) {
            for(int i = 0; i < GameCanvas.actors.size(); i++) {
                Actor actor = (Actor)GameCanvas.actors.elementAt(i);
                if(ids[l] == actor.spriteId)
                    GameCanvas.heroes.addElement(actor);
            }

        }

        syncActorArrays();
    }

    private void startChoice(String s) {
        choices = new Vector();
        for(int i = 0; i < countArgs(s); i++)
            choices.addElement(getArg(s, i + 1));

        int bubbleId;
        switch(Integer.parseInt((String)choices.elementAt(1))) {
            default:
                bubbleId = Integer.parseInt((String)choices.elementAt(1));
                break;

            case 0: // '\0'
            case 1: // '\001'
                bubbleId = 38;
                break;
        }
        GameCanvas.activeBubble = new Actor(bubbleId);
        GameCanvas.activeBubble.setDirection(0);
    }

    public final void loadScriptAt(int i) {
        loadScript(arguments[i]);
    }

    private static void raiseSkillLevel(String name, int skillId, int level) {
        for(int k = 0; k < GameCanvas.activeParty.length; k++) {
            if(GameCanvas.activeParty[k] == null || !GameCanvas.activeParty[k].name.equals(name))
                continue;
            for(int l = 0; l < GameCanvas.activeParty[k].slots.length; l++)
                if(GameCanvas.activeParty[k].slots[l][0] == skillId && GameCanvas.activeParty[k].slots[l][1] < level)
                    GameCanvas.activeParty[k].slots[l][1] = (short)level;
        }
    }

    private static void giveCultivation(String name, int amount) {
        for(int j = 0; j < GameCanvas.activeParty.length; j++)
            if(GameCanvas.activeParty[j] != null && GameCanvas.activeParty[j].name.equals(name))
                GameCanvas.activeParty[j].addCultivation(amount);

    }

    private static void setPartyActive(boolean flag) {
        for(int j = 0; j < GameCanvas.heroes.size(); j++) {
            Actor actor;
            if((actor = (Actor)GameCanvas.heroes.elementAt(j)) != null)
                actor.active = flag;
        }

    }

    private static void levelUpTo(String name, int level) {
        for(int k = 0; k < GameCanvas.activeParty.length; k++) {
            if(GameCanvas.activeParty[k] == null)
                continue;
            int levels = (level > 0 ? level : GameCanvas.activeParty[0].stats[20]) - GameCanvas.activeParty[k].stats[20];
            if(GameCanvas.activeParty[k].name.equals(name))
                for(int j = 0; j < levels; j++)
                    GameCanvas.activeParty[k].levelUp();

        }

    }

    private static void setEquipment(String name, int slot0, int slot1, int slot2, int slot3) {
        for(int i = 0; i < GameCanvas.activeParty.length; i++)
            if(GameCanvas.activeParty[i] != null && GameCanvas.activeParty[i].name.equals(name)) {
                GameCanvas.activeParty[i].equipment[0] = (short)slot0;
                GameCanvas.activeParty[i].equipment[1] = (short)slot1;
                GameCanvas.activeParty[i].equipment[2] = (short)slot2;
                GameCanvas.activeParty[i].equipment[3] = (short)slot3;
            }

    }

}

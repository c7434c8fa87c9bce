/*
 * Runs a multi-step purchase dialog that is charged by SMS on a full-screen MIDP canvas, and
 * records in a record store which of ten purchase points are paid. The constructor loads the paid
 * flags, builds the first prompt and starts a thread that repaints every 50 ms. paint both draws
 * the screen and advances the timed steps, while keyPressed (also reached through pointerPressed)
 * moves between prompts. A successful send in state 2 waits in state 4, then state 3 sends again;
 * on success it marks the product paid and saves all flags. getResult reports 0 while the dialog
 * is undecided, 1 when it is done or the product was already paid, and 2 when the user quits after
 * a failure.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class PurchaseCanvas extends Canvas implements Runnable {
    /**
     * Milliseconds that state 4 shows its lines before paint moves on to state 3 and the second
     * confirmation.
     */
    private long idleTimeout = 15000L;
    /**
     * Screen step: 0 timed splash, 1 product prompt, 2 first confirmation and send, 3 second
     * confirmation and send, 4 wait between the two sends.
     */
    private int state = 0;
    private int screenWidth, screenHeight;
    /**
     * Only state 0 uses these: paint bumps shownCount every 2000 ms and leaves the splash once it
     * reaches targetCount, so with 1 the splash lasts about 2 s.
     */
    private int targetCount = 1, shownCount = 0;
    private Image[] images;
    /**
     * paint compares against this for the 1000 ms send delay, the state-4 wait and the splash; it
     * is reset whenever a timed step begins.
     */
    private long stateStart;

    /**
     * Step within states 2 and 3: 0 prompt, 1 sending, 2 success, 3 failure. buildLines and paint
     * both switch on it, so set it before rebuilding lines.
     */
    private int subState = 0;

    /**
     * Static, so every instance shares it; the index is the product index and 1 means paid.
     * loadPurchases fills it, and a successful second send writes it back as ten ints.
     */
    private static int[] purchased = new int[10]; // 计费点购买情况
    /**
     * Also static: each new canvas overwrites it, and buildLines, paint and the save all read it.
     */
    private static int productIndex; // 购买道具索引
    /**
     * 0 while the dialog runs, 1 when it finished or the product was already paid, 2 when the user
     * quits from the failure message.
     */
    private int result = 0;

    public final int getResult() {
        return result;
    }

    /**
     * Wrapped text of the current message. buildLines replaces it whenever state or subState
     * changes, and every paint step draws it.
     */
    private String[] lines;
    private String yesLabel, noLabel;
    /**
     * lineHeight is the vertical step between wrapped lines; the buttons are buttonWidth by
     * buttonHeight boxes in the bottom corners.
     */
    private int buttonWidth = 50, buttonHeight = 25, lineHeight = 18;
    /**
     * Face 0, style 0, size 8 are the MIDP system face, plain style and small size; wrapText
     * measures with this same font, so wrapped widths match what is drawn.
     */
    private static Font font = Font.getFont(0, 0, 8);

    /**
     * Paid flags are loaded before they are checked. With vip 0 an already-paid product sets
     * result to 1 at once; any other vip runs the purchase flow anyway. setState(1) builds the
     * first prompt before the repaint thread starts, so the first repaint finds lines built.
     */
    public PurchaseCanvas(MIDlet parent, int prodIndex, int vip) {
        this.setFullScreenMode(true);
        productIndex = prodIndex;
        screenWidth = getWidth();
        screenHeight = getHeight();
        loadPurchases();
        if (purchased[prodIndex] == 1 && vip == 0) {
            result = 1;
            // product already purchased
        }

        setState(1);
        (new Thread(this)).start();
        stateStart = System.currentTimeMillis();
    }

    /**
     * Used when the user presses the left button on the failure message: it returns to the first
     * confirmation with a fresh timer.
     */
    private void resetState() {
        subState = 0;
        setState(2);
        stateStart = System.currentTimeMillis();
    }

    /**
     * Called about every 50 ms from run, so it is also where timers are checked and steps advance.
     * Each state clears its area first so old text does not show through.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        switch (state) {
        case 0:
            if (System.currentTimeMillis() - stateStart >= 2000L) {
                ++shownCount;
                stateStart = System.currentTimeMillis();
            }

            // Once the splash count is reached, a paid product ends the dialog with result 1;
            // otherwise the product prompt starts.
            if (shownCount >= targetCount) {
                if (purchased[productIndex] == 1) {
                    // already purchased
                    result = 1;
                } else {
                    setState(1);
                }
            } else {
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            break;
        case 1:
            fillBlackRect(g, 0, 0, screenWidth, screenHeight);
            drawLowerLines(g);
            break;
        case 2:
            // Blacks out the lower two thirds, e.g. on a 320-pixel screen from y 106 with height
            // 213.
            fillBlackRect(g, 0, screenHeight / 3, screenWidth, (screenHeight << 1) / 3);
            switch (subState) {
            case 0:
                drawLowerLines(g);
                break;
            case 1:
                drawSending(g);
                break;
            case 2:
                drawMenuLines(g);
                break;
            case 3:
                drawMenu(g);
            }
            break;
        // Drawn the same as state 2; only drawSending and keyPressed tell the two confirmation
        // rounds apart.
        case 3:
            fillBlackRect(g, 0, screenHeight / 3, screenWidth, (screenHeight << 1) / 3);

            switch (subState) {
            case 0:
                drawLowerLines(g);
                break;
            case 1:
                drawSending(g);
                break;
            case 2:
                drawMenuLines(g);
                break;
            case 3:
                drawMenu(g);
            }
            break;
        // Shows the lines left over from subState 1, centred below mid-screen (anchor 33 is
        // HCENTER|BOTTOM). After idleTimeout it resets subState to 0 and enters state 3, whose
        // setState builds the second confirmation.
        case 4:
            int i = 0;

            for (; i < lines.length; ++i) {
                drawOutlinedText(g, lines[i], screenWidth / 2, screenHeight / 2 + lineHeight * i + 30, 33, 0,
                        16777215);
            }
            System.out.println("" + (System.currentTimeMillis() - stateStart));
            if (System.currentTimeMillis() - stateStart >= idleTimeout) {
                subState = 0;
                setState(3);
            }
        }

    }

    /**
     * Lines start just below mid-screen at x 4, lineHeight apart; anchor 0 is treated as TOP|LEFT
     * in MIDP.
     */
    private void drawMenu(Graphics g) {
        int i = 0;
        for (; i < lines.length; i++) {
            drawOutlinedText(g, lines[i], 4, screenHeight / 2 + 4 + lineHeight * i, 0, 0, 16777215);
        }
        drawButtons(g);
    }

    /**
     * Same layout as drawMenu; paint uses it for the success message (subState 2).
     */
    private void drawMenuLines(Graphics g) {
        int i = 0;
        for (; i < lines.length; i++) {
            drawOutlinedText(g, lines[i], 4, screenHeight / 2 + 4 + lineHeight * i, 0, 0, 16777215);
        }
        drawButtons(g);
    }

    /**
     * Called on every paint while subState is 1. The send happens only once 1000 ms have passed
     * since stateStart, and each outcome changes state or subState, so the next paint does not
     * send again.
     */
    private void drawSending(Graphics g) {
        drawOutlinedText(g, "发送中......", screenWidth / 2, screenHeight / 2, 33, 0, 16777215);
        if (System.currentTimeMillis() - stateStart >= 1000L) {
            String text = "020#0212";
            SmsSender smsSender = new SmsSender();

            // The destination depends on the round: states 2 and 3 each use their own number.
            if (state == 2) {
                smsSender.setMessage("1065800800000001", text);
            } else if (state == 3) {
                smsSender.setMessage("1065800800000002", text);
            }

            if (smsSender.send()) {
                // After the first round succeeds, state 4 keeps the current lines and restarts the
                // timer for the wait.
                if (state == 2) {
                    setState(4);
                    stateStart = System.currentTimeMillis();
                } else if (state == 3) {
                    // subState must be set before buildLines, which picks the success text from it
                    // rather than from the argument.
                    subState = 2;
                    lines = buildLines(3);

                    // The flag is set in memory first, so it holds for this run even if the save
                    // below fails.
                    purchased[productIndex] = 1;

                    try {
                        RecordStore rmsStore = RecordStore.openRecordStore("sjsmz", true);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        DataOutputStream dos = new DataOutputStream(baos);
                        for (int i = 0; i < purchased.length; i++) {
                            dos.writeInt(purchased[i]);
                            System.out.println("存储-计费点[" + i + "] =" + purchased[i]);
                        }
                        byte[] bt = baos.toByteArray();

                        // RMS record ids start at 1, so the first addRecord creates record 1;
                        // later saves overwrite it and loadPurchases reads it. Each record is ten
                        // ints, 40 bytes.
                        if (rmsStore.getNumRecords() > 0) {
                            rmsStore.setRecord(1, bt, 0, bt.length);
                        } else {
                            rmsStore.addRecord(bt, 0, bt.length);
                        }

                        baos.close();
                        rmsStore.closeRecordStore();
                        System.out.println("保存到：" + "sjsmz");
                    } catch (Exception e) {
                        System.out.println("Can't save Role RMS");
                    }
                }
            } else {
                // 发送失败
                subState = 3;
                lines = buildLines(3);
            }
        }
    }

    /**
     * Picks the text by subState first. stateC only matters in subState 0, where 1 gives the
     * product text, 2 the first confirmation and 3 the second. Button labels are set too, except
     * in subState 1 and the default cases, which keep the previous labels. Width is screenWidth -
     * 12, e.g. 228 pixels on a 240-wide screen.
     */
    private String[] buildLines(int stateC) {
        String[] result = null;
        switch (subState) {
        case 0:
            switch (stateC) {
            case 1: {
                String text = TextTable.purchaseTexts[productIndex];
                result = wrapText(text, screenWidth - 12, 0);
                yesLabel = "是";
                noLabel = "否";
            }
                break;
            case 2: {
                String text = "尊敬的用户，点击下一步即同意向"
                        + "10658008"
                        + "发送短信确认购买【三界弑魔传】，费用为【二】元，不含通信费。客服400" + "0123456";
                result = wrapText(text, screenWidth - 12, 0);
                yesLabel = "是";
                noLabel = "否";
            }
                break;
            case 3: {
                String text = "尊敬的用户，再次点击下一步即同意向"
                        + "10658008"
                        + "发送短信以完成支付【三界弑魔传】，费用为【二】元，不含通信费。客服400"
                        + "0123456"
                        + "\n"
                        + "您将选择使用中国移动通信账户支付业务";
                result = wrapText(text, screenWidth - 12, 0);
                yesLabel = "是";
                noLabel = "否";
            }
                break;
            default:
                result = wrapText("正与服务器交互....", screenWidth - 12, 0);
                break;
            }
            break;
        case 1:
            result = wrapText("正与服务器交互....", screenWidth - 12, 0);
            break;
        case 2: {
            String text = "感谢您使用通信账户支付服务，购买【三界弑魔传】成功，费用【二】元。客服【01012345678】";
            result = wrapText(text, screenWidth - 12, 0);
            yesLabel = "继续";
            noLabel = "退出";
        }
            break;
        case 3: {
            String text = "用户您好！此手机号码暂时无法完成通信账户支付，请稍后再试或使用其他支付方式购买。感谢您的支持！详情请咨询"
                    + "4000123456";
            result = wrapText(text, screenWidth - 12, 0);
            yesLabel = "继续";
            noLabel = "退出";
        }
            break;
        default:
            result = new String[] { "错", "错误" };
        }
        return result;
    }

    /**
     * Each button is a black box with a grey fill one pixel in. Labels are centred with their
     * bottom at screenHeight - 12 + 9, e.g. y 317 on a 320-pixel screen. The left label pairs with
     * key -6 and the right with -7.
     */
    private void drawButtons(Graphics g) {
        g.setColor(0);
        g.fillRect(0, screenHeight - buttonHeight, buttonWidth, buttonHeight);
        g.fillRect(screenWidth - buttonWidth, screenHeight - buttonHeight, buttonWidth, buttonHeight);

        g.setColor(0xA4A4A4);
        g.fillRect(1, screenHeight - buttonHeight + 1, buttonWidth - 2, buttonHeight - 2);
        g.fillRect(screenWidth - buttonWidth + 1, screenHeight - buttonHeight + 1, buttonWidth - 2, buttonHeight - 2);
        g.setColor(0);
        g.drawString(yesLabel, buttonWidth / 2, (screenHeight - (buttonHeight / 2)) + (lineHeight / 2),
                Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString(noLabel, screenWidth - buttonWidth + buttonWidth / 2, (screenHeight - (buttonHeight / 2))
                + (lineHeight / 2), Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Used for prompts in state 1 and subState 0; the text starts 5 pixels below the top third,
     * inside the black band that states 2 and 3 paint.
     */
    private void drawLowerLines(Graphics g) {
        int i = 0;
        for (; i < lines.length; ++i) {
            drawOutlinedText(g, lines[i], 4, screenHeight / 3 + 5 + lineHeight * i, 0, 0, 16777215);
        }
        drawButtons(g);
    }

    /**
     * Paints a black band from row y down by height; callers pass x 0 and the full screen width.
     */
    private static void fillBlackRect(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(0, y, width, height);
    }

    /**
     * Draws the text in color one pixel left, right, up and down, then in black on top, giving
     * black text with a halo that stays readable on the black background.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int flags, int color) {
        g.setColor(color);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(0);
        g.drawString(text, x, y, anchor);
    }

    /**
     * -6 and -7 are the left and right actions, matching the button sides and pointerPressed. In
     * state 1 the left key opens the first confirmation and the right key jumps to the failure
     * message in state 2. While sending (subState 1), keys are ignored.
     */
    protected final void keyPressed(int k) {
        switch (state) {
        case 1:
            if (k == -6) {
                stateStart = System.currentTimeMillis();
                setState(2);
            } else if (k == -7) {
                setState(2);
                subState = 3;
                lines = buildLines(state);
            }
            break;
        case 2:
        case 3:
            switch (subState) {
            case 0:
                if (k == -6) {
                    stateStart = System.currentTimeMillis();
                    subState = 1;
                    lines = buildLines(state);
                } else if (k == -7) {
                    subState = 3;
                    lines = buildLines(state);
                }
                break;
            // After success both keys end with result 1; after failure the left key retries and
            // the right key quits with result 2.
            case 2:
            case 3:
                if (k == -6) {
                    if (subState == 3) {
                        resetState();
                    } else {
                        result = 1;
                    }
                } else if (k == -7) {
                    if (subState == 3) {
                        result = 2;
                    } else {
                        result = 1;
                    }
                }
            }
        }
    }

    /**
     * Hit areas are 40×20 regions inside the bottom corners with exclusive bounds, e.g. for the
     * left one x runs 1–39 and y runs from height-19 to height-1.
     */
    protected final void pointerPressed(int x, int y) {
        if (x > 0 && x < 40 && y > this.getHeight() - 20 && y < this.getHeight()) {
            keyPressed(-6);
        } else if (x > getWidth() - 40 && x < getWidth() && y > this.getHeight() - 20 && y < this.getHeight()) {
            keyPressed(-7);
        }
    }

    /**
     * For states 1–3 it rebuilds lines and restarts the timer before storing the state; state 4
     * only stores the number and keeps the current lines.
     */
    private void setState(int _state) {
        switch (_state) {
        case 1:
            stateStart = System.currentTimeMillis();
            shownCount = 0;
            images = null;
            lines = buildLines(_state);
            break;
        case 2:
            lines = buildLines(_state);
            stateStart = System.currentTimeMillis();
            break;
        case 3:
            lines = buildLines(_state);
            stateStart = System.currentTimeMillis();
        }
        state = _state;
    }

    /**
     * Repaints about every 50 ms in an endless loop; this drives the timers that paint checks.
     */
    public final void run() {
        while (true) {
            this.repaint();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Greedy break by pixel width: character widths are summed, and when the sum passes width or a
     * newline is met, the text before the current character becomes a line. An overflowing
     * character starts the next line with its own width; a newline is dropped and the count
     * restarts at 0. Example with 4-pixel characters, width 10, text "abcd": c brings the sum to
     * 12, so "ab" is emitted and "cd" follows as the tail. Empty text gives an empty array.
     */
    private static String[] wrapText(String text, int width, int fontId) {
        int start = 0;
        int end = 0;
        int charWidth = 0;
        Vector lines = new Vector(90);

        for (int i = 0; i < text.length(); i++) {
            // try pixel count of line
            charWidth = charWidth + font.charWidth(text.charAt(i));

            // if length bigger than max width, we have a line
            if (charWidth > width || text.charAt(i) == '\n') {
                end = i;
                lines.addElement(new String(text.substring(start, end)));
                start = i;

                if (text.charAt(i) == '\n') {
                    start++;
                }

                if (text.charAt(i) == '\n') {
                    charWidth = 0;
                } else {
                    charWidth = font.charWidth(text.charAt(i));
                }
            }
        }

        // closes the end
        if (end < text.length()) {
            if (text.charAt(end) == '\n') {
                end++;
            }
            lines.addElement(new String(text.substring(end, text.length())));
        }

        // put the values to a result array
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Opens the store, creating it if it is absent; an empty store leaves every flag as it was.
     * Any exception, such as a record shorter than ten ints, is only logged, and the ints read
     * before it stay in place.
     */
    private void loadPurchases() {
        DataInputStream disRecord;
        ByteArrayInputStream bais;
        try {
            RecordStore rmsStore = RecordStore.openRecordStore("sjsmz", true);

            if (rmsStore.getNumRecords() > 0) {
                bais = new ByteArrayInputStream(rmsStore.getRecord(1));
                disRecord = new DataInputStream(bais);

                for (int i = 0; i < purchased.length; i++) {
                    purchased[i] = disRecord.readInt();
                    System.out.println("读取-计费点[" + i + "] =" + purchased[i]);
                }

                disRecord.close();
                bais.close();
            }
            rmsStore.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can't load Role RMS");
        }
    }
}

/*
 * Loads a map from a binary resource: the tile-set image name, tile and grid sizes, two short tile
 * layers, a byte passability layer and pairs linking a tile to a script. Drawing covers only the
 * tiles under the viewport set by setViewport. The background layer goes through an offscreen
 * cache that is rebuilt only when the viewport moves or redraw is set, while the foreground is
 * drawn straight to the target on each call. Passability lookups use the row-major index row *
 * columns + col. load must run once with newBuffer true before drawBackground, which needs
 * tileCache.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.client.GameCanvas;

// 地图：图块集图片、背景层、前景层、通行层以及图块触发脚本
public final class TileMap {
    public int tileWidth, tileHeight;
    public int columns, rows;
    public int pixelWidth, pixelHeight;
    public boolean redraw;
    public Image tileImages; // 图块集图片
    public short[][] tileData; // 0 背景，1 前景（-1 无图块），2 通行（1 可走，0 阻挡）
    public Image tileCache; // 当前视野的背景缓存
    private int viewW, viewH;
    private int viewX, viewY; // 视野左上角（地图像素）
    private int cacheX, cacheY; // 缓存所画的视野
    private short[] triggerTiles;
    private String[] triggerScripts;

    /**
     * viewW and viewH are set before load because load sizes the background cache from them.
     */
    public TileMap(String path, int viewW, int viewH, boolean newBuffer) {
        this.viewW = viewW;
        this.viewH = viewH;
        load(path, newBuffer);
    }

    // 从完整路径装载地图；newBuffer 时重新建立背景缓存
    public final void load(String path, boolean newBuffer) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(String.class.getResourceAsStream(path));
            tileImages = GameCanvas.loadImage(dis.readUTF(), 0);
            tileWidth = dis.readShort();
            tileHeight = dis.readShort();
            columns = dis.readShort();
            rows = dis.readShort();
            pixelWidth = columns * tileWidth;
            pixelHeight = rows * tileHeight;

            // Layer 2 is read as signed bytes but kept in the same short array, so all layers
            // share one index.
            int n = columns * rows;
            tileData = new short[3][n];
            for (int layer = 0; layer < 2; layer++) {
                for (int i = 0; i < n; i++) {
                    tileData[layer][i] = dis.readShort();
                }
            }
            for (int i = 0; i < n; i++) {
                tileData[2][i] = dis.readByte();
            }

            int count = dis.readShort();
            triggerTiles = new short[count];
            triggerScripts = new String[count];
            for (int i = 0; i < count; i++) {
                triggerTiles[i] = dis.readShort();
                triggerScripts[i] = dis.readUTF();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null)
                    dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (newBuffer) {
            tileCache = Image.createImage(viewW, viewH);
        }
        // Forces the next drawBackground to rebuild the cache even when the viewport has not
        // moved.
        redraw = true;
    }

    // 视野左上角在地图中的像素位置
    public final void setViewport(int x, int y) {
        viewX = x;
        viewY = y;
    }

    // 背景层：视野移动或要求重画时先画进缓存，再画出缓存
    public final void drawBackground(Graphics g, int x, int y) {
        if (redraw || cacheX != viewX || cacheY != viewY) {
            Graphics cg = tileCache.getGraphics();
            cg.setColor(0);
            cg.fillRect(0, 0, viewW, viewH);
            // Drawn at 0,0 so the cache holds the view relative to its own corner; anchor 20 below
            // is TOP | LEFT.
            drawLayer(cg, 0, 0, 0);
            cacheX = viewX;
            cacheY = viewY;
            redraw = false;
        }
        g.drawImage(tileCache, x, y, 20);
    }

    // 前景层：画在人物之上
    public final void drawForeground(Graphics g, int x, int y) {
        drawLayer(g, 1, x, y);
    }

    private void drawLayer(Graphics g, int layer, int x, int y) {
        // Example: tileWidth 16, viewX 40 and viewW 176 give columns 2 to 215 / 16 = 13, clamped
        // to columns - 1.
        int firstCol = Math.max(0, viewX / tileWidth);
        int firstRow = Math.max(0, viewY / tileHeight);
        int lastCol = Math.min(columns - 1, (viewX + viewW - 1) / tileWidth);
        int lastRow = Math.min(rows - 1, (viewY + viewH - 1) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                int tile = tileData[layer][row * columns + col];
                // Negative entries mark an empty cell and are skipped.
                if (tile >= 0) {
                    GfxUtil.drawTileCell(g, tileImages, tile, tileWidth, tileHeight, 0,
                            x + col * tileWidth - viewX, y + row * tileHeight - viewY);
                }
            }
        }
    }

    // 图块上的触发脚本名（不含 "/"），没有时为 null
    public final String getTrigger(int tileIndex) {
        // Linear search; if a tile index appears twice, the first entry wins.
        for (int i = 0; i < triggerTiles.length; i++) {
            if (triggerTiles[i] == tileIndex)
                return triggerScripts[i];
        }
        return null;
    }

    // 地图以外不可通行
    public final boolean isPassable(int col, int row) {
        if (col < 0 || row < 0 || col >= columns || row >= rows)
            return false;
        // 战斗中 tileData 被清空（BattleScreen.init），漫游的角色照常移动：此时都不可通行
        if (tileData == null)
            return false;
        return tileData[2][row * columns + col] != 0;
    }

    public final boolean isPassableAt(int px, int py) {
        // This check is needed because division truncates toward zero: px = -5 with 16-pixel tiles
        // would give column 0.
        if (px < 0 || py < 0)
            return false;
        return isPassable(px / tileWidth, py / tileHeight);
    }

    // 脚本指令 '1'：设置图块能否通行
    public final void setTile(int col, int row, boolean passable) {
        // The cell must lie inside the map, because no bounds check is made here.
        tileData[2][row * columns + col] = (short) (passable ? 1 : 0);
    }
}

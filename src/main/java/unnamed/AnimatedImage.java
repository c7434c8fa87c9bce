/*
 * Loads a sprite set from a resource and draws its frames. load reads the bytes and decodes them
 * with ByteUtil.decode. readFrom then parses them in a fixed order: layers of image regions,
 * frames that place regions with a transform and an offset, the sprite size, and sequences of
 * frame ids. It then loads one image per texture name. drawFrame looks up each part of a frame in
 * its layer's region list and draws it from that layer's image, swapping the transform and offset
 * while mirrored is set. sequenceIds is static, so each parse replaces it for every instance.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.client.GameCanvas;

public final class AnimatedImage {
    private boolean mirrored;
    private int layerCount;
    private int[] partCounts;
    private FramePart[][] parts;
    public int frameCount;
    public Frame[] frames;
    private int sequenceCount;
    public Sequence[] sequences;
    public int width, height;
    public Image[] images;
    private static int[] sequenceIds;

    /**
     * Closes the byte stream after parsing and returns whatever readFrom gave, which is null when
     * parsing failed.
     */
    private static AnimatedImage loadFromBytes(byte[] bytes, String[] names) {
        ByteArrayInputStream bais = null;
        AnimatedImage sprSet = readFrom(bais = new ByteArrayInputStream(bytes), names);
        try {
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sprSet;
    }

    /**
     * Fields must be read in exactly this order because the stream has no tags. Bytes masked with
     * 0xFF give 0 to 255, while shorts stay signed. Any exception returns null before any image is
     * loaded.
     */
    private static AnimatedImage readFrom(InputStream is, String[] names) {
        AnimatedImage sprSet = new AnimatedImage();
        try {
            DataInputStream dis = new DataInputStream(is);
            sprSet.layerCount = dis.readByte();

            sprSet.partCounts = new int[sprSet.layerCount];
            sprSet.parts = new FramePart[sprSet.layerCount][];
            for (int i = 0; i < sprSet.layerCount; i++) {
                sprSet.partCounts[i] = dis.readShort();
                sprSet.parts[i] = new FramePart[sprSet.partCounts[i]];
                for (int j = 0; j < sprSet.partCounts[i]; j++) {
                    sprSet.parts[i][j] = new FramePart();
                    sprSet.parts[i][j].x = dis.readShort();
                    sprSet.parts[i][j].y = dis.readShort();
                    sprSet.parts[i][j].width = dis.readByte() & 0xFF;
                    sprSet.parts[i][j].height = dis.readByte() & 0xFF;
                }
            }

            sprSet.frameCount = dis.readShort();
            sprSet.frames = new Frame[sprSet.frameCount];
            for (int i = 0; i < sprSet.frameCount; i++) {
                int n = dis.readByte() & 0xFF;
                sprSet.frames[i] = new Frame(n);
                Frame f = sprSet.frames[i];
                for (int j = 0; j < f.partCount; j++) {
                    f.layerIds[j] = dis.readByte() & 0xFF;
                    f.partIndices[j] = dis.readShort();
                    f.transforms[j] = dis.readByte() & 0xFF;
                    f.offsetX[j] = dis.readShort();
                    f.offsetY[j] = dis.readShort();
                }
                // The show box is stored only when its flag is true, but the attack box's four
                // shorts always follow.
                f.hasShowBox = dis.readBoolean();
                if (f.hasShowBox) {
                    f.bounds.x = dis.readShort();
                    f.bounds.y = dis.readShort();
                    f.bounds.width = dis.readShort();
                    f.bounds.height = dis.readShort();
                }

                f.attackBox.x = dis.readShort();
                f.attackBox.y = dis.readShort();
                f.attackBox.width = dis.readShort();
                f.attackBox.height = dis.readShort();
            }
            sprSet.width = dis.readByte() & 0xFF;
            sprSet.height = dis.readByte() & 0xFF;

            sprSet.sequenceCount = dis.readShort();

            sprSet.sequences = new Sequence[sprSet.sequenceCount];
            // Shared by all instances, so loading a second sprite set overwrites the ids of the
            // first.
            sequenceIds = new int[sprSet.sequenceCount];
            for (int i = 0; i < sprSet.sequenceCount; i++) {
                int n = dis.readByte() & 0xFF;
                sprSet.sequences[i] = new Sequence(n);
                Sequence seq = sprSet.sequences[i];
                for (int j = 0; j < seq.length; j++)
                    seq.frameIds[j] = dis.readShort();
                seq.id = dis.readByte() & 0xFF;
                sequenceIds[i] = seq.id;
                // A per-sequence boolean is read and discarded only to keep the stream aligned for
                // the next sequence.
                dis.readBoolean();
            }

            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // drawFrame uses images[layer], so texture name i must be the image for layer i.
        sprSet.images = new Image[names.length];
        for (int i = 0; i < names.length; i++) {
            sprSet.images[i] = GameCanvas.loadImage(names[i], 3);
        }

        return sprSet;
    }

    // 从资源文件装载精灵数据
    public static AnimatedImage load(String resName, String[] textures) {
        AnimatedImage sprSet = null;
        try {
            // resName.getClass() is String.class, so the name needs a leading '/' to resolve from
            // the resource root rather than from the java.lang package.
            byte[] data = GfxUtil.readAllBytes(resName.getClass().getResourceAsStream(resName));
            data = ByteUtil.decode(data);

            sprSet = loadFromBytes(data, textures);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return sprSet;
    }

    public final void drawFrame(Graphics g, int frameId, int x, int y) { // 画人物方法类
        // frameId must lie from 0 to frameCount - 1, since it indexes the array directly.
        Frame frame = this.frames[frameId];
        if (frame == null)
            return;

        for (int i = 0; i < frame.partCount; i++) {
            int layer = frame.layerIds[i];
            int idx = frame.partIndices[i];
            // A part whose index falls outside its layer's region list is skipped instead of
            // drawn.
            if (idx < partCounts[layer]) {
                FramePart part = parts[layer][idx];
                
                int sx = part.x;
                int sy = part.y;
                int sw = part.width;
                int sh = part.height;
                int t = frame.transforms[i];
                int dx = frame.offsetX[i];
                int dy = frame.offsetY[i];
                if (mirrored) { // 镜像时换成对应的翻转变换，并把水平偏移取反
                    // Swaps within the pairs 0 and 2, 1 and 3, 4 and 5, 6 and 7, so a turned
                    // region stays turned. Values outside 0 to 7 are kept.
                    switch (t) {
                    case 0:
                        t = 2;
                        break;
                    case 1:
                        t = 3;
                        break;
                    case 2:
                        t = 0;
                        break;
                    case 3:
                        t = 1;
                        break;
                    case 4:
                        t = 5;
                        break;
                    case 5:
                        t = 4;
                        break;
                    case 6:
                        t = 7;
                        break;
                    case 7:
                        t = 6;
                        break;
                    }
                    // Example: dx 5, sw 20, t 0 becomes t 2 and dx -(5 + 20) = -25, so a region
                    // covering 5 to 25 right of x now covers -25 to -5. Each swapped pair lies on
                    // the same side of 4, so the width test gives the same answer before and after
                    // the swap.
                    dx = -(dx + (t < 4 ? sw : sh)); // 取反；4 以上的变换转了 90 度，画出的宽是 sh
                }

                // The vertical offset is never changed by mirroring.
                GfxUtil.drawRegionRotated(g, images[layer], sx, sy, sw, sh, t, x
                        + dx, y + dy);

            }
        }
    }

    /**
     * Takes effect only on later drawFrame calls.
     */
    public final void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    // 图块：图层图片中的一块区域；也用作帧的显示框和攻击框
    public static final class FramePart {
        public int x, y, width, height;
    }

    // 帧：n 个图块及其变换、偏移，加上显示框和攻击框
    public static final class Frame {
        public int partCount;
        public int[] layerIds;
        public int[] partIndices;
        public int[] transforms;
        public int[] offsetX, offsetY;
        public boolean hasShowBox;
        public FramePart bounds;
        public FramePart attackBox;

        /**
         * Index j of the five arrays describes the same part. Both boxes start empty so readFrom
         * can fill them in place.
         */
        public Frame(int n) {
            partCount = n;
            layerIds = new int[n];
            partIndices = new int[n];
            transforms = new int[n];
            offsetX = new int[n];
            offsetY = new int[n];
            bounds = new FramePart();
            attackBox = new FramePart();
        }
    }

    // 动作序列：依次播放的帧号
    public static final class Sequence {
        public int length;
        public int[] frameIds;
        public int id;

        /**
         * frameIds holds n frame numbers, filled in play order by readFrom.
         */
        public Sequence(int n) {
            length = n;
            frameIds = new int[n];
        }
    }

}

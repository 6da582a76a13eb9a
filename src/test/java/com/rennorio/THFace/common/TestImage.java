package com.rennorio.THFace.common;

/**
 * A BGR test image: a plain background with filled ellipses as faces and small dark marks inside
 * them to tell faces apart.
 */
public class TestImage {
    public static final int[] BACKGROUND = {200, 120, 90};
    public static final int[] SKIN = {120, 170, 210};
    public static final int[] MARK = {30, 40, 60};

    public final int width;
    public final int height;
    public final byte[] bgr;

    public TestImage(int width, int height) {
        this.width = width;
        this.height = height;
        bgr = new byte[width * height * 3];
        ellipse(width / 2, height / 2, width, height, BACKGROUND);
    }

    public TestImage ellipse(int cx, int cy, int rx, int ry, int[] colour) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = (x - cx) / (double) rx, dy = (y - cy) / (double) ry;
                if (dx * dx + dy * dy <= 1) {
                    for (int c = 0; c < 3; c++) {
                        bgr[(y * width + x) * 3 + c] = (byte) colour[c];
                    }
                }
            }
        }
        return this;
    }

    /** A round face of radius r whose marks stand at one of four places, by variant. */
    public TestImage face(int cx, int cy, int r, int variant) {
        ellipse(cx, cy, r, r, SKIN);
        int[][] marks = {{-1, -1, 1, -1}, {0, 1, 0, 1}, {-1, 1, -1, 1}, {1, 0, 1, 0}};
        int step = r / 2;
        ellipse(cx + marks[variant][0] * step, cy + marks[variant][1] * step, r / 4, r / 4, MARK);
        return ellipse(cx + marks[variant][2] * step, cy + marks[variant][3] * step, r / 4, r / 4, MARK);
    }

    /** The same layout in grey, as an IR camera gives it. */
    public byte[] grey() {
        byte[] out = new byte[bgr.length];
        for (int i = 0; i < bgr.length; i += 3) {
            int luma = (29 * (bgr[i] & 255) + 150 * (bgr[i + 1] & 255) + 77 * (bgr[i + 2] & 255)) >> 8;
            out[i] = out[i + 1] = out[i + 2] = (byte) luma;
        }
        return out;
    }

    /** The image as an NV21 frame: its grey as Y, with neutral chroma. */
    public byte[] nv21() {
        byte[] grey = grey();
        byte[] out = new byte[width * height * 3 / 2];
        for (int i = 0; i < width * height; i++) {
            out[i] = (byte) (16 + (grey[i * 3] & 255) * 219 / 255);
        }
        java.util.Arrays.fill(out, width * height, out.length, (byte) 128);
        return out;
    }
}

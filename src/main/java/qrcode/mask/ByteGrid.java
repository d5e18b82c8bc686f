/*
 * Holds a width-by-height grid of byte cells, stored row-major as cells[y][x], while every
 * accessor takes (x, y). Cells normally hold 0 or 1; any other value prints as a blank in
 * toString.
 */
package qrcode.mask;

public final class ByteGrid {
    private final byte[][] cells;
    private final int width;
    private final int height;

    public ByteGrid(int width, int height) {
        this.cells = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    /**
     * Arguments are (x, y), but the array is indexed [y][x]; out-of-range values throw
     * ArrayIndexOutOfBoundsException.
     */
    public byte get(int x, int y) {
        return this.cells[y][x];
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(2 * this.width * this.height + 2);
        for (int y = 0; y < this.height; ++y) {
            for (int x = 0; x < this.width; ++x) {
                byte value = this.cells[y][x];
                if (value == 0) {
                    sb.append(" 0");
                } else if (value != 1) {
                    sb.append("  ");
                } else {
                    sb.append(" 1");
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Returns the backing array itself, so writes through it change this grid; MaskPenalty reads
     * cells this way.
     */
    public byte[][] getCells() {
        return this.cells;
    }

    /**
     * The int is narrowed to a byte, so only its low eight bits are kept; for example, 257 stores
     * 1.
     */
    public void setValue(int x, int y, int value) {
        this.cells[y][x] = (byte) value;
    }

    public void setBit(int x, int y, boolean bit) {
        this.cells[y][x] = bit ? (byte) 1 : (byte) 0;
    }

    public void fill(byte value) {
        for (int i = 0; i < this.height; i++) {
            for (int j = 0; j < this.width; j++) {
                this.cells[i][j] = value;
            }
        }
    }
}

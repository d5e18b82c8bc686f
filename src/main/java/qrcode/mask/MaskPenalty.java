/*
 * Scores a grid of cells for choosing a QR mask pattern. It provides four independent penalty
 * scores, each returned separately, plus maskCondition, which says whether a given mask applies at
 * (x, y). The finder and ratio scores count only cells equal to 1 as dark, while the run and block
 * scores compare raw values. The grid is read in place through getCells and never written.
 */
package qrcode.mask;

final class MaskPenalty {
    /**
     * Sum of the row scan and the column scan over the same grid.
     */
    static int penaltyRuns(ByteGrid bitGrid) {
        return scanRuns(bitGrid, true) + scanRuns(bitGrid, false);
    }

    /**
     * Counts every 2x2 square of four equal cells, overlapping squares included, at 3 points each;
     * for example, a uniform 3x3 area holds four such squares and scores 12.
     */
    static int penaltyBlocks(ByteGrid bitGrid) {
        byte[][] cells = bitGrid.getCells();
        int width = bitGrid.getWidth();
        int height = bitGrid.getHeight();
        int penalty = 0;
        // The bounds stop one short so the lookups at y + 1 and x + 1 stay inside the grid.
        for (int y = 0; y < height - 1; y++) {
            int x = 0;
            while (true) {
                if (x >= width - 1) {
                    break;
                }
                byte v00 = cells[y][x];
                if (v00 == cells[y][x + 1] && v00 == cells[y + 1][x] && v00 == cells[y + 1][x + 1]) {
                    penalty++;
                }
                x++;
            }
        }
        return penalty * 3;
    }

    /**
     * Looks for the pattern 1 0 1 1 1 0 1 along rows and columns with four non-dark cells just
     * before or just after it, scoring 40 per hit. Horizontal and vertical hits at the same start
     * cell count separately.
     */
    static int penaltyFinderPatterns(ByteGrid bitGrid) {
        byte[][] cells = bitGrid.getCells();
        int width = bitGrid.getWidth();
        int height = bitGrid.getHeight();
        int penalty = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                byte[] rowArray = cells[y];
                int x6 = x + 6;
                // x6 < width keeps the seven-cell pattern inside the row. The clear zones are
                // clipped by isClearRange, so cells past the edge count as clear.
                if (x6 < width && rowArray[x] == 1 && rowArray[x + 1] == 0 && rowArray[x + 2] == 1 && rowArray[x + 3] == 1 && rowArray[x + 4] == 1 && rowArray[x + 5] == 0 && rowArray[x6] == 1 && (isClearRange(rowArray, x - 4, x) || isClearRange(rowArray, x + 7, x + 11))) {
                    penalty++;
                }
                int y6 = y + 6;
                if (y6 < height && cells[y][x] == 1 && cells[y + 1][x] == 0 && cells[y + 2][x] == 1 && cells[y + 3][x] == 1 && cells[y + 4][x] == 1 && cells[y + 5][x] == 0 && cells[y6][x] == 1 && (isClearColumnRange(cells, x, y - 4, y) || isClearColumnRange(cells, x, y + 7, y + 11))) {
                    penalty++;
                }
            }
        }
        return penalty * 40;
    }

    /**
     * Scores how far the dark share is from one half, adding 10 points for each full 5% away.
     * Integer division drops partial steps, and an empty grid divides by zero.
     */
    static int penaltyDarkRatio(ByteGrid bitGrid) {
        byte[][] cells = bitGrid.getCells();
        int width = bitGrid.getWidth();
        int height = bitGrid.getHeight();
        int darkPixels = 0;
        for (int y = 0; y < height; y++) {
            byte[] rowArray = cells[y];
            for (int x = 0; x < width; x++) {
                if (rowArray[x] == 1) {
                    darkPixels++;
                }
            }
        }
        int totalPixels = bitGrid.getHeight() * bitGrid.getWidth();
        // For example, 250 dark cells out of 441: |500 - 441| * 10 / 441 = 1, times 10 = 10. An
        // all-dark grid scores 100, and an exactly half-dark grid scores 0.
        return (Math.abs((darkPixels << 1) - totalPixels) * 10) / totalPixels * 10;
    }

    /**
     * The end index is exclusive and both ends are clipped to the row, so a call from x - 4 to x
     * checks the four cells before x, or fewer near the left edge.
     */
    private static boolean isClearRange(byte[] bitRow, int from, int to) {
        int start = Math.max(from, 0);
        int end = Math.min(to, bitRow.length);
        for (int i = start; i < end; i++) {
            if (bitRow[i] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Column counterpart of isClearRange, clipped to the number of rows.
     */
    private static boolean isClearColumnRange(byte[][] bitArray, int col, int from, int to) {
        int start = Math.max(from, 0);
        int end = Math.min(to, bitArray.length);
        for (int i = start; i < end; i++) {
            if (bitArray[i][col] == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Valid masks are 0 to 7; anything else throws. For example, mask 4 at x = 3, y = 2 gives ((2
     * / 2) + (3 / 3)) % 2 = 0, so the result is true.
     */
    static boolean maskCondition(int mask, int x, int y) {
        if (mask == 0) {
            return (x + y) % 2 == 0;
        }
        if (mask == 1) {
            return y % 2 == 0;
        }
        if (mask == 2) {
            return x % 3 == 0;
        }
        if (mask == 3) {
            return (x + y) % 3 == 0;
        }
        if (mask == 4) {
            return ((y / 2) + (x / 3)) % 2 == 0;
        }
        if (mask == 5) {
            return ((x * y) & 1) + ((x * y) % 3) == 0;
        }
        if (mask == 6) {
            return (((x * y) % 3) + ((x * y) % 2)) % 2 == 0;
        }
        if (mask == 7) {
            return (((x * y) % 3) + ((x + y) % 2)) % 2 == 0;
        }
        throw new IllegalArgumentException("Invalid mask pattern: " + mask);
    }

    /**
     * currentVal starts at -1, so in a grid of 0s and 1s the first cell always opens a new run.
     * Each run of 5 or more equal cells costs 3 plus its length beyond 5, scored when the run ends
     * and once more after the last cell; for example, the row 1 1 1 1 1 1 1 0 scores (7 - 5) + 3 =
     * 5.
     */
    private static int scanRuns(ByteGrid matrix, boolean scanHorizontal) {
        int penalty = 0;
        // length1 is the number of lines scanned and length2 the cells per line; the two swap for
        // the column scan.
        int length1 = scanHorizontal ? matrix.getHeight() : matrix.getWidth();
        int length2 = scanHorizontal ? matrix.getWidth() : matrix.getHeight();
        byte[][] cells = matrix.getCells();
        for (int p = 0; p < length1; p++) {
            int currentRun = 0;
            byte currentVal = -1;
            for (int i = 0; i < length2; i++) {
                byte value = scanHorizontal ? cells[p][i] : cells[i][p];
                if (value == currentVal) {
                    currentRun++;
                } else {
                    if (currentRun >= 5) {
                        penalty += (currentRun - 5) + 3;
                    }
                    currentVal = value;
                    currentRun = 1;
                }
            }
            if (currentRun >= 5) {
                penalty += (currentRun - 5) + 3;
            }
        }
        return penalty;
    }
}

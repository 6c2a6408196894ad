package com.dravizo.www.chess;

/**
 * Chinese chess rules. The board is columns 3..11, rows 3..12 of a 16x16 frame (index =
 * col + 16 * row); black sits at the top (rows 3..7), red at the bottom (rows 8..12).
 * A piece byte is its side bit (8 red, 16 black) plus its kind: 1 king, 2 advisor,
 * 3 bishop, 4 knight, 5 rook, 6 cannon, 7 pawn.
 */
public final class Board {
    public byte[] field = new byte[256];
    public int turn;        // 0 red, 1 black
    public int moveCount;

    private int[] history = new int[64];    // move | captured byte << 16
    private int historySize;

    // Steps of king (and pawn), advisor, bishop and knight; FIRST/LAST index them by kind.
    private static final int[] STEPS = {1, -1, 16, -16, 15, 17, -15, -17, 30, 34, -30, -34,
            14, 18, -14, -18, 31, 33, -31, -33};
    private static final int[] FIRST = {0, 0, 4, 8, 12, 0, 0, 0};
    private static final int[] LAST = {0, 4, 8, 12, 20, 0, 0, 4};

    // Pieces as letter, file a..i, rank 0..9 counted from red's side (upper case red).
    private static final String OPENING = "Ra0 Nb0 Bc0 Ad0 Ke0 Af0 Bg0 Nh0 Ri0 Cb2 Ch2 Pa3 Pc3"
            + " Pe3 Pg3 Pi3 ra9 nb9 bc9 ad9 ke9 af9 bg9 nh9 ri9 cb7 ch7 pa6 pc6 pe6 pg6 pi6";
    // The campaign endgames, red to move with a forced mate: in one move for stages 0-3,
    // two for 4-9, three for 10-17, four for 18-22 and five for 23-26.
    private static final String[] STAGES = {
        "Ke0 Ra5 Rb8 kd9 af9 ae8",
        "Ke0 Nc9 Cd3 kd9 af9 be7",
        "Kf0 Cb8 Cd8 Pg6 ke9 ae8 ad9 be7 bg9",
        "Ke0 Rb3 Ng8 Ae1 kf7 ae8 ad9 bg9 bc9 pg0",
        "Kd0 Rd6 Ra7 ke9 af9 ad9 be7 bc9",
        "Ke0 Rf6 Ch8 ke9 af9 ae8 be7 bc9 pg0",
        "Ke0 Nf8 Ca5 Pb9 Pc8 kd9 af9 ae8 bg9 bc9 cg2",
        "Ke2 Rb6 Nh6 Ae1 Ad0 kd9 ae8 af9 bg9 bc9 rg4 pg2",
        "Kf0 Rg5 Pb6 Ph8 Bc0 kf7 af9 ae8 be7 bg9 ng4 cf3",
        "Ke0 Nd6 Cb9 Ad0 Ae1 ke9 ad9 af9 bc9 bg9 ri9 pf3",
        "Kd0 Rg6 Rh9 kf9 ae8 ad9 bg9 bc9 nb3 pi0",
        "Kd0 Rd1 Ng5 Pd9 Pe6 kf9 ae8 ad7 bg9 bc9 ci3 pg0",
        "Ke0 Ra2 Ch8 Af0 Ae1 kd9 ae8 af9 be7 bg9 rb1 ne2",
        "Kd0 Nc8 Ci7 Pg7 Pe8 kf9 ad9 af7 be7 bg9 nb0 pe1",
        "Kd0 Rh8 Ca9 Pg8 Ae1 Bc0 kf9 ad9 ae8 bc9 bg9 ra0 cf1 pi0",
        "Kf2 Ni9 Cf6 Pd7 Af0 Ae1 ke9 ad9 af9 be7 bg9 rh3 nc0 pg1",
        "Kd0 Rh5 Nd6 Bc0 Be2 ke9 ad9 ae8 bc9 be7 rg3 cf2 pe1 ph0",
        "Kd0 Cb7 Ca6 Pd7 Pa9 Af0 kd9 af9 ae8 bc9 be7 rc3 nf2 cf6",
        "Ke0 Rb6 Nh8 Ad0 Ae1 kf8 af9 ae8 bg9 bc9 rb3 ca2 pg4",
        "Kd0 Rc5 Cd6 Bc0 Bg0 kf9 ad9 ae8 bg9 be7 rh4 ne9 pf0 pb2",
        "Ke0 Ne7 Ci6 Pa9 Ph9 Ad0 kf9 ad9 ae8 bc9 bg9 rc0 ra3 pb0",
        "Ke0 Ra4 Rc7 Ad0 Af0 kd9 ae8 af9 bg9 be7 rg7 rf1 nf2 cd6",
        "Kd0 Rd1 Nh6 Ca5 Ae1 Af0 kd9 ae8 af9 be7 bc9 ra0 rd2 cc0 ph0",
        "Ke1 Rg8 Ne7 Pb7 Pe6 Af0 Be2 kf9 ae8 ad9 bg9 bc9 ra3 ne4 ch0 pe0 pg6",
        "Ke2 Ra0 Ch7 Pb8 Ae1 Bc4 Bc0 kd9 ae8 af9 be7 bg9 rd4 nh3 ph1",
        "Kd0 Ni9 Ce9 Pa6 Pd7 Af0 Ae1 kf9 ae8 ad9 bg9 bc9 rb4 ne3 cd3 pg4",
        "Ke0 Ri1 Ne7 Cg0 Ad0 Af0 Be2 Bc0 kd9 af9 ae8 bg9 bc9 rb3 rd1 ng2 cc3 pf3",
    };

    public static int indexOf(int col, int row) { return col + (row << 4); }
    public static int colOf(int i) { return i & 15; }
    public static int rowOf(int i) { return i >> 4; }
    public static int flip(int i) { return 254 - i; }
    public static int moveOf(int from, int to) { return from + (to << 8); }
    public static int fromOf(int mv) { return mv & 255; }
    public static int toOf(int mv) { return (mv >> 8) & 255; }
    public static int sideMask(int turn) { return 8 << turn; }

    public static boolean isOnBoard(int i) {
        int c = i & 15, r = i >> 4;
        return i >= 0 && i < 256 && c >= 3 && c <= 11 && r >= 3 && r <= 12;
    }

    /** The opening position less red's handicap; the a-file piece of a pair goes first. */
    public void setup(int rooks, int knights, int cannons, boolean nine) {
        load(OPENING);
        if (nine) {
            // Nine off: both rooks, knights and cannons, and the a, e and i pawns.
            rooks = knights = cannons = 2;
            for (int i = 0; i < 3; i++)
                field[indexOf(3 + 4 * i, 9)] = 0;
        }
        for (int i = 0; i < 2; i++) {
            if (i < rooks) field[indexOf(3 + 8 * i, 12)] = 0;
            if (i < knights) field[indexOf(4 + 6 * i, 12)] = 0;
            if (i < cannons) field[indexOf(4 + 6 * i, 10)] = 0;
        }
    }

    public void loadRecord(int stage) {
        load(STAGES[stage]);
    }

    private void load(String s) {
        for (int i = 0; i < 256; i++)
            field[i] = 0;
        for (int i = 0; i + 2 < s.length(); i += 4) {
            char c = s.charAt(i);
            int kind = "KABNRCP".indexOf(Character.toUpperCase(c)) + 1;
            field[indexOf(s.charAt(i + 1) - 'a' + 3, 12 - (s.charAt(i + 2) - '0'))] =
                    (byte) (kind + (c < 'a' ? 8 : 16));
        }
        turn = moveCount = historySize = 0;
    }

    /** Whether mv moves a piece of the side to move as its rules allow, own king safety aside. */
    public boolean canSelect(int mv) {
        int f = fromOf(mv), t = toOf(mv), me = sideMask(turn);
        if (!isOnBoard(f) || !isOnBoard(t) || (field[f] & me) == 0 || (field[t] & me) != 0)
            return false;
        int dc = colOf(t) - colOf(f), dr = rowOf(t) - rowOf(f);
        int ac = Math.abs(dc), ar = Math.abs(dr);
        switch (field[f] & 7) {
        case 1:
            return ac + ar == 1 && inPalace(t);
        case 2:
            return ac == 1 && ar == 1 && inPalace(t);
        case 3:
            return ac == 2 && ar == 2 && field[(f + t) >> 1] == 0 && ownHalf(t);
        case 4:
            return ac * ar == 2 && field[f + (ac == 2 ? dc / 2 : 16 * (dr / 2))] == 0;
        case 5:
            return (dc == 0 || dr == 0) && between(f, t) == 0;
        case 6:
            return (dc == 0 || dr == 0) && between(f, t) == (field[t] == 0 ? 0 : 1);
        default:
            return dc == 0 && dr == (turn == 0 ? -1 : 1) || dr == 0 && ac == 1 && !ownHalf(f);
        }
    }

    private boolean inPalace(int i) {
        int c = colOf(i), r = rowOf(i);
        return c >= 6 && c <= 8 && (turn == 0 ? r >= 10 : r <= 5);
    }

    private boolean ownHalf(int i) {
        return turn == 0 ? rowOf(i) >= 8 : rowOf(i) <= 7;
    }

    // Pieces strictly between two squares of one line.
    private int between(int f, int t) {
        int step = t > f ? (t - f < 16 ? 1 : 16) : (f - t < 16 ? -1 : -16), n = 0;
        for (int i = f + step; i != t; i += step)
            if (field[i] != 0) n++;
        return n;
    }

    /** Makes mv unless it is not allowed or leaves the mover's king attacked. */
    public boolean canMove(int mv) {
        if (!canSelect(mv))
            return false;
        int f = fromOf(mv), t = toOf(mv);
        byte cap = field[t];
        field[t] = field[f];
        field[f] = 0;
        if (attacked(turn)) {
            field[f] = field[t];
            field[t] = cap;
            return false;
        }
        if (historySize == history.length) {
            int[] h = new int[historySize * 2];
            System.arraycopy(history, 0, h, 0, historySize);
            history = h;
        }
        history[historySize++] = mv | cap << 16;
        turn ^= 1;
        moveCount++;
        return true;
    }

    /** Takes back the last move made. */
    public void redo() {
        if (historySize == 0)
            return;
        int h = history[--historySize], f = fromOf(h), t = toOf(h);
        field[f] = field[t];
        field[t] = (byte) (h >> 16);
        turn ^= 1;
        moveCount--;
    }

    /** Passes the turn without a move. */
    public void undo() {
        turn ^= 1;
    }

    public boolean inCheck() {
        return attacked(turn);
    }

    /** The side to move has no legal move: mated or stalemated, it loses. */
    public boolean isGameOver() {
        Board b = new Board();
        System.arraycopy(field, 0, b.field, 0, 256);
        b.turn = turn;
        int[] mv = new int[128];
        for (int i = b.moves(mv) - 1; i >= 0; i--)
            if (b.canMove(mv[i]))
                return false;
        return true;
    }

    /** Fills mv with the moves canSelect allows and returns their number. */
    int moves(int[] mv) {
        int n = 0;
        for (int f = 51; f < 205; f++) {
            int k = field[f] & 7;
            if ((field[f] & sideMask(turn)) == 0)
                continue;
            if (k == 5 || k == 6) {
                for (int i = 0; i < 19; i++) {
                    int m = moveOf(f, i < 9 ? indexOf(i + 3, rowOf(f)) : indexOf(colOf(f), i - 6));
                    if (canSelect(m)) mv[n++] = m;
                }
            } else {
                for (int i = FIRST[k]; i < LAST[k]; i++)
                    if (canSelect(moveOf(f, f + STEPS[i]))) mv[n++] = moveOf(f, f + STEPS[i]);
            }
        }
        return n;
    }

    // Whether side s's king is attacked, the other king facing it included.
    private boolean attacked(int s) {
        int me = sideMask(s), foe = 24 - me, k = 0;
        for (int r = s == 0 ? 10 : 3; r < (s == 0 ? 13 : 6); r++)
            for (int c = 6; c < 9; c++)
                if (field[indexOf(c, r)] == (me | 1)) k = indexOf(c, r);
        if (k == 0)
            return false;
        for (int d = 0; d < 4; d++) {
            int seen = 0;
            for (int i = k + STEPS[d]; isOnBoard(i); i += STEPS[d]) {
                int p = field[i];
                if (p == 0)
                    continue;
                if (seen++ > 0) {
                    if (p == (foe | 6)) return true;
                    break;
                }
                if (p == (foe | 5) || p == (foe | 1)) return true;
            }
        }
        for (int d = 12; d < 20; d++) {
            int n = k + STEPS[d];
            int leg = k + (colOf(n) > colOf(k) ? 1 : -1) + (rowOf(n) > rowOf(k) ? 16 : -16);
            if (field[n] == (foe | 4) && field[leg] == 0) return true;
        }
        return field[k - 1] == (foe | 7) || field[k + 1] == (foe | 7)
                || field[s == 0 ? k - 16 : k + 16] == (foe | 7);
    }
}

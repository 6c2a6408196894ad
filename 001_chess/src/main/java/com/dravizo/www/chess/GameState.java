package com.dravizo.www.chess;

/**
 * The computer player: alpha-beta with captures searched to the end, on a private copy of
 * the board. Easy looks one move ahead, normal two, hard deepens until its time is up.
 */
public final class GameState {
    public Board board;
    public Settings settings = new Settings();
    public int target;          // the chosen move, 0 when there is none

    public static final class Settings {
        public int difficulty;  // 0 easy, 1 normal, 2 hard
    }

    private static final int MATE = 10000;
    // Piece values by kind: -, king, advisor, bishop, knight, rook, cannon, pawn.
    private static final int[] VALUE = {0, 0, 20, 20, 45, 100, 45, 10};

    private Board b;
    private boolean quiet;      // search captures at the leaves
    private boolean stop;
    private long deadline;
    private int nodes;

    public void chooseMove() {
        b = new Board();
        System.arraycopy(board.field, 0, b.field, 0, 256);
        b.turn = board.turn;
        target = 0;
        int[] mv = new int[128];
        int n = 0;
        for (int i = 0, all = b.moves(mv); i < all; i++) {
            if (!b.canMove(mv[i]))
                continue;
            boolean mate = b.isGameOver();
            b.redo();
            if (mate) {
                target = mv[i];
                return;
            }
            mv[n++] = mv[i];
        }
        if (n == 0)
            return;
        int level = settings.difficulty;
        quiet = level > 0;
        stop = false;
        deadline = System.currentTimeMillis() + 1500;
        target = mv[0];
        for (int depth = 1; depth <= (level == 0 ? 1 : level == 1 ? 2 : 20) && !stop; depth++) {
            int alpha = -MATE;
            for (int i = 0; i < n; i++) {
                b.canMove(mv[i]);
                int v = -search(depth - 1, -MATE, -alpha, 1);
                b.redo();
                if (stop)
                    break;
                if (v > alpha) {
                    alpha = v;
                    target = mv[i];
                    mv[i] = mv[0];  // the best so far is searched first next time
                    mv[0] = target;
                }
            }
            if (alpha > MATE - 100)
                break;
        }
    }

    private int search(int depth, int alpha, int beta, int ply) {
        if ((++nodes & 1023) == 0 && System.currentTimeMillis() > deadline)
            stop = true;
        if (stop)
            return 0;
        boolean check = b.inCheck();
        if (check && ply < 16)
            depth++;
        int stand = -MATE;
        if (depth <= 0) {
            stand = eval();
            if (stand >= beta || !quiet)
                return stand;
            alpha = Math.max(alpha, stand);
        }
        int[] mv = new int[128];
        int n = sorted(mv, depth <= 0);
        boolean any = false;
        for (int i = 0; i < n; i++) {
            if (!b.canMove(mv[i]))
                continue;
            any = true;
            int v = -search(depth - 1, -beta, -alpha, ply + 1);
            b.redo();
            if (v > alpha && (alpha = v) >= beta)
                break;
        }
        return any || depth <= 0 ? alpha : ply - MATE;
    }

    // The moves (only captures when told), most valuable victim and cheapest attacker first.
    private int sorted(int[] mv, boolean captures) {
        int[] key = new int[128];
        int n = 0;
        for (int i = 0, all = b.moves(mv); i < all; i++) {
            int victim = b.field[Board.toOf(mv[i])];
            if (victim == 0 && captures)
                continue;
            key[n] = victim == 0 ? 0 : VALUE[victim & 7] * 8 - VALUE[b.field[Board.fromOf(mv[i])] & 7] / 8 + 20;
            mv[n++] = mv[i];
        }
        for (int i = 1; i < n; i++)
            for (int j = i; j > 0 && key[j] > key[j - 1]; j--) {
                int t = key[j]; key[j] = key[j - 1]; key[j - 1] = t;
                t = mv[j]; mv[j] = mv[j - 1]; mv[j - 1] = t;
            }
        return n;
    }

    // Material and a little position, for the side to move.
    private int eval() {
        int score = 0;
        for (int i = 51; i < 205; i++) {
            int p = b.field[i], k = p & 7;
            if (p == 0)
                continue;
            // Rows counted from the piece's own back rank (0) to the far one (9).
            int ahead = (p & 8) != 0 ? 12 - Board.rowOf(i) : Board.rowOf(i) - 3;
            int centre = 4 - Math.abs(Board.colOf(i) - 7), v = VALUE[k];
            if (k == 7 && ahead > 4)
                v += ahead == 9 ? 2 : 10 + 2 * centre + (ahead < 8 ? ahead : 6);
            else if (k == 4 || k == 6)
                v += centre + (ahead > 4 && ahead < 9 ? 4 : 0);
            score += (p & 8) != 0 ? v : -v;
        }
        return b.turn == 0 ? score : -score;
    }
}

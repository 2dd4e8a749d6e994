/*
 * Return types of the native leaderboard queries: a leaderboard, and one ranked entry in it.
 */
package xyz.calvevia.android;

public class Leaderboard {
    public Leaderboard(int id, String name, String rank_info, boolean lower_is_better) {}

    public static class Entry {
        public Entry(int rank, String name, String displayScore, long score, boolean isUs) {}
    }
}

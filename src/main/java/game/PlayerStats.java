/*
 * Holds the lives, the score and the item count a level needs; GameWorld changes them directly
 * through the package-private fields.
 */
package game;

public final class PlayerStats {
    int lives;
    int score;
    int requiredScore;

    public final int getLives() {
        return this.lives;
    }

    public final int getScore() {
        return this.score;
    }

    public final int getRequiredScore() {
        return this.requiredScore;
    }

    // Every item of the level taken earns one more life.
    public final boolean hasExtraLife() {
        return this.score == this.requiredScore;
    }

    /**
     * Adds one life but never goes past maxLives.
     */
    public final void applyBonus(int maxLives) {
        this.lives = Math.min(this.lives + 1, maxLives);
    }
}

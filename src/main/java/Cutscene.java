import javax.microedition.lcdui.Graphics;

/**
 * The ending, main state 4, started by Player2 when the boss (group 4) has lain dead 20 ticks.
 * It types out GameView's messages[1], then messages[2], over the scene; key 5 completes a message
 * or moves on, and after the last it returns to the main menu through loading.
 */
public final class Cutscene {
    private GameCanvas game;
    // 0 shows messages[1], 1 messages[2].
    int step;
    // flags[0] is 1 while the ending runs.
    int[] flags = new int[1];
    // Ticks on the current message; one more character shows each tick.
    int frame;
    // First line shown.
    int line;

    public Cutscene(GameCanvas game) {
        this.game = game;
    }

    public final void update() {
        if (flags[0] == 0) {
            return;
        }
        frame++;
        if (KeyInput.pressed(262176)) {
            if (frame < game.gameView.messages[step + 1].length()) {
                frame = game.gameView.messages[step + 1].length();
            } else if (step == 0) {
                step = 1;
                frame = 0;
                line = 0;
            } else {
                flags[0] = 0;
                game.gameView.restartGame();
                game.state = 0;
            }
        }
    }

    public final void render(Graphics g) {
        if (flags[0] == 1) {
            game.gameView.fillRectangle(10, 60, 220, 170, 0);
            game.gameView.drawWrappedText(g, game.gameView.messages[step + 1], 20, 70, 200, line, 9, 16777215, 0, frame);
        }
    }
}

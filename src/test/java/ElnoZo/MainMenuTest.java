package ElnoZo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainMenuTest extends GameTest {

    @Test
    public void startShowsTheMainMenuWithSoundAndSettingsReady() throws Exception {
        assertEquals(100, screenState());
        for (int i = 0; i < 4; i++) {
            assertNotNull(((Object[]) get(canvas.game, "sounds"))[i]);
        }
        assertEquals(-1, canvas.game.recordIds[0]);
    }
}

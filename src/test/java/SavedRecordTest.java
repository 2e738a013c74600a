import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 13: a record that fails its CRC, or is too short, counts as missing and the defaults are written. */
public class SavedRecordTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        startGame();
    }

    @Test
    public void recordFailingItsCrcIsReplacedByDefaults() throws Exception {
        saveRecord(new int[] {5, 0, 2, 2, 3, 0}, new int[] {3, 4, 9});
        RecordStore store = RecordStore.openRecordStore("Babywho", false);
        byte[] data = store.getRecord(1);
        data[15]++;
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        assertNull(GameUtils.loadSavedRecord());

        waitScreen(MenuScreen.class);
        assertEquals(1, GameEngine.getStat(0));
        assertEquals(0, GameEngine.getStat(3));
        assertEquals(0, GameEngine.getFlag(1));
        assertNotNull(GameUtils.loadSavedRecord());

        // a record with a good CRC but shorter than six stats and three flags
        GameUtils.saveRecord(new byte[] {0, 0, 0, 7, 0, 0});
        GameEngine.setStat(0, 7);
        call(GameEngine.class, "loadOrReset");
        assertEquals(0, GameEngine.getStat(0));
        assertEquals(27, GameUtils.loadSavedRecord().length);
    }
}

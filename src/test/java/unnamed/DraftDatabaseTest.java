package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.velnotix.neighborhood.Idle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DraftDatabaseTest {
    private final DraftDatabase drafts = new DraftDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void draftsAreFoundByTheirPackedTypeAndCountOnlyWhenFlagged() throws Exception {
        JsonObject content = new JsonObject();
        content.addProperty("title", "Garden party");
        drafts.save("a", content, 2, 3, true);
        drafts.save("b", content, 2, 3, false);
        drafts.save("c", content, 2, 4, true);

        DraftDatabase.DraftItem[] found = load(() -> drafts.queryByType(2, 3, this::take));
        assertEquals(1, found.length);
        assertEquals("a", found[0].code);
        assertEquals("Garden party", found[0].content.get("title").getAsString());
        assertEquals(2, found[0].meta.type());
        assertEquals(3, found[0].meta.count());

        drafts.updateFlag("b", true);
        assertEquals(2, load(() -> drafts.queryByType(2, 3, this::take)).length);

        drafts.deleteByCodes(new String[]{"a", "c"});
        DraftDatabase.DraftItem[] left = load(() -> drafts.query(null, this::take));
        assertArrayEquals(new String[]{"b"}, new String[]{left[0].code});
        assertEquals(1, left.length);
    }

    private final AtomicReference<DraftDatabase.DraftItem[]> loaded = new AtomicReference<>();

    private void take(DraftDatabase.DraftItem[] items) {
        loaded.set(items);
    }

    private DraftDatabase.DraftItem[] load(Runnable query) throws InterruptedException {
        loaded.set(null);
        query.run();
        Idle.until(() -> loaded.get() != null);
        return loaded.get();
    }
}

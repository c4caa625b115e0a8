/*
 * Reads a Topic from JSON with Gson, writes it to a Parcel, rewinds the parcel and rebuilds the
 * Topic through Topic.CREATOR. It then checks that every field set from the JSON came through the
 * round trip.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopicTest {

    @Test
    public void topicReadFromJsonSurvivesTheParcelToTheDetailScreen() {
        Topic topic = new Gson().fromJson("{\"topic_id\":7,\"title\":\"Swap day\",\"like_count\":4,\"read_count\":9,"
                + "\"member_count_requirement\":3,\"image\":[\"/a.jpg\"],\"owner_multi_store\":true}", Topic.class);
        Parcel parcel = Parcel.obtain();
        topic.writeToParcel(parcel, 0);
        // Rewinds to the start; without this, createFromParcel would start reading at the end of
        // what was written.
        parcel.setDataPosition(0);
        Topic copy = Topic.CREATOR.createFromParcel(parcel);

        assertEquals(7, copy.topicId);
        assertEquals("Swap day", copy.title);
        assertEquals(4, copy.likeCount);
        assertEquals(9, copy.readCount);
        assertEquals(3, copy.memberCountRequirement);
        // The JSON image array fills the images field, and its single path must survive the
        // parcel.
        assertEquals("/a.jpg", copy.images[0]);
        assertTrue(copy.ownerMultiStore);
    }
}

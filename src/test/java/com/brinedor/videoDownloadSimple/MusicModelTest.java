/*
 * Checks that a cloned MusicModel equals, and hashes like, the model it came from, using a set
 * lookup on a model with only its download url set.
 */
package com.brinedor.videoDownloadSimple;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MusicModelTest {

    @Test
    public void aCloneIsFoundInASetHoldingTheModel() {
        MusicModel music = new MusicModel();
        music.setDownloadUrl("http://api.media-service.example/files/summer_rain.mp3");
        Set<MusicModel> set = new HashSet<MusicModel>(Collections.singleton(music));
        // contains succeeds only if the clone's hashCode and equals both match the stored model.
        assertTrue(set.contains(music.clone()));
    }
}

package com.evrelor.ib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenProbeTest {
    @Test
    public void probe() throws Exception {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(187000, 0));
        try {
            android.content.res.AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/chime.wav");
            System.out.println("PROBE fd " + fd + " " + fd.getStartOffset() + " " + fd.getLength());
            android.media.MediaPlayer p = new android.media.MediaPlayer();
            p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            System.out.println("PROBE ok");
        } catch (Throwable t) {
            System.out.println("PROBE " + t);
            t.printStackTrace(System.out);
        }
    }
}

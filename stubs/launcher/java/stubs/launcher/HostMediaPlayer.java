/*
 * Stand-in for the device's media decoder. Under Robolectric a MediaPlayer plays only the data
 * sources it has been told of, and forgets them between tests while the app's playback thread
 * (a process-wide singleton) goes on; a data source it doesn't know throws and ends that thread.
 * A device plays any audio file it is given: so does this, each for 300 ms.
 * robolectric.properties installs it for every test and the launcher.
 */
package stubs.launcher;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class HostMediaPlayer extends ShadowMediaPlayer {
    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null)
            addMediaInfo(dataSource, new MediaInfo(300, 0));
        super.doSetDataSource(dataSource);
    }
}

/*
 * Stand-in for the system starting a task stack: Robolectric's activity task manager drops what
 * TaskStackBuilder.startActivities starts, so this shadow starts the stack's intents through the
 * source context, where the launcher and the tests see them (Host.started). A test that follows
 * such a start names it: @Config(shadows = ShadowTaskStackBuilder.class).
 */
package stubs.launcher;

import android.app.ActivityManager;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(TaskStackBuilder.class)
public class ShadowTaskStackBuilder {
    @RealObject
    private TaskStackBuilder real;

    @Implementation
    public int startActivities(Bundle options, UserHandle userHandle) {
        Context source = ReflectionHelpers.getField(real, "mSourceContext");
        source.startActivities(real.getIntents(), options);
        return ActivityManager.START_SUCCESS;
    }
}

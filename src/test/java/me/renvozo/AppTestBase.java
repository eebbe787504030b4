package me.renvozo;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import me.renvozo.storage.TezzDatabase;
import me.renvozo.storage.TezzPreferences;

/** Each test starts like a newly installed app: the storage singletons let go of the last test's context. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshInstall() throws Exception {
        for (Class<?> c : new Class<?>[]{TezzDatabase.class, TezzPreferences.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
    }
}

package com.sf.ms;

import static com.sf.ms.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The history, as the user screen's F1B9 button opens it in MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HistorialFragmentTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void historyListsNewestFirstAndGreysOffline() {
        storeProfile("Casa", "F6000009", "1", "1234", 0, 0);
        write("F6000009", "config/credentials/password", "1234", "config/credentials/grupo1", "1",
                "config/credentials/grupo2", "2", "config/credentials/grupo3", "3", "conexion/estado", "online",
                "estadoGlobal/armado", "0", "config/device/devType", "MIP", "config/device/firmBaseRev", "1",
                "config/device/firmComRev", "1");
        DatabaseReference log = FirebaseDatabase.getInstance().getReference("F6000009/log/historial");
        for (String entry : new String[]{"08:00 Armado total", "09:00 Desarmado", "10:00 Armado parcial"}) {
            log.push().setValue(entry);
        }
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("profileName", "Casa"))
                .setup().get();
        idle();
        m.findViewById(R.id.ivF1B9).performClick();
        idle();
        ListAdapter list = ((ListView) m.findViewById(R.id.lvHistorial)).getAdapter();
        assertEquals(3, list.getCount());
        assertEquals("10:00 Armado parcial", list.getItem(0));
        assertEquals("08:00 Armado total", list.getItem(2));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) m.findViewById(R.id.clHistorial).getBackground()).getColor());
        write("F6000009", "conexion/estado", "offline");
        idle();
        assertEquals(m.getColor(R.color.colorGris),
                ((ColorDrawable) m.findViewById(R.id.clHistorial).getBackground()).getColor());
    }
}

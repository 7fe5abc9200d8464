/*
 * Checks the history opened from the user screen's F1B9 button. Three entries pushed before the
 * screen opens must be listed newest first. The list's background must turn from white to
 * colorGris once the panel's conexion/estado becomes offline.
 */
package com.sf.ms;

import static com.sf.ms.AppTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        DatabaseReference log = FirebaseDatabase.getInstance().getReference("F6000009/log/historial");
        for (String entry : new String[]{"08:00 Armado total", "09:00 Desarmado", "10:00 Armado parcial"}) {
            // push() keys sort in the order they are made, so the entries go in oldest to newest
            // and the list must reverse them.
            log.push().setValue(entry);
        }
        MainActivity m = UserScreenTest.open("F6000009", 0, "MIP");
        m.findViewById(R.id.ivF1B9).performClick();
        idle();
        ListAdapter list = ((ListView) m.findViewById(R.id.lvHistorial)).getAdapter();
        assertEquals(3, list.getCount());
        assertEquals("10:00 Armado parcial", list.getItem(0));
        assertEquals("08:00 Armado total", list.getItem(2));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) m.findViewById(R.id.clHistorial).getBackground()).getColor());
        // Marked offline after the screen is open, so the background has to follow live changes.
        write("F6000009", "conexion/estado", "offline");
        idle();
        assertEquals(m.getColor(R.color.colorGris),
                ((ColorDrawable) m.findViewById(R.id.clHistorial).getBackground()).getColor());
    }
}

package savedstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;
import android.os.Parcel;
import androidx.customview.view.AbsSavedState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    @Test
    public void parcelRoundTripKeepsEveryStateUnderItsKey() {
        ExtendableSavedState state = new ExtendableSavedState(AbsSavedState.EMPTY_STATE);
        Bundle a = new Bundle();
        a.putInt("x", 1);
        Bundle b = new Bundle();
        b.putString("y", "two");
        state.states.put("first", a);
        state.states.put("second", b);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ExtendableSavedState read = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(2, read.states.size());
        assertEquals(1, read.states.get("first").getInt("x"));
        assertEquals("two", read.states.get("second").getString("y"));
        assertSame(AbsSavedState.EMPTY_STATE, read.getSuperState());
    }
}

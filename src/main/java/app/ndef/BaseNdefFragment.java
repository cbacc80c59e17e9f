package app.ndef;

import android.content.Context;

import androidx.fragment.app.Fragment;

public abstract class BaseNdefFragment extends Fragment {

    /**
     * Static, so a setContext call on any NDEF fragment sets it for all of them.
     */
    static Context context;

    /* Get payload of current record */
    public byte[] getPayload() {
        return buildPayload(false);
    }

    /* Builds the NDEF bytes, as a bare record when isRawRecord is set */
    abstract byte[] buildPayload(boolean isRawRecord);
}

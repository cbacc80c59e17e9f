package app.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import org.junit.Test;

public class PayloadRejectionTest {

    @Test
    public void reasonsCarryTheWireNumbersAndTheBuilderItsDefaults() {
        for (PayloadRejection.RejectReason reason : PayloadRejection.RejectReason.values()) {
            assertEquals(reason.name(), LogEventDropped.Reason.valueOf(reason.name()).getNumber(), reason.getNumber());
        }
        PayloadRejection unset = PayloadRejection.newBuilder().build();
        assertEquals(0L, unset.getTimestamp());
        assertSame(PayloadRejection.RejectReason.REASON_UNKNOWN, unset.getReason());
        assertSame(PayloadRejection.RejectReason.CACHE_FULL,
                PayloadRejection.newBuilder().setReason(PayloadRejection.RejectReason.CACHE_FULL).build().getReason());
    }
}

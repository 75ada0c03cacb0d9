/*
 * Tests the thread-bound distributed-transaction context. get returns one object per thread; copy
 * gives a separate object without binding it; copyAndSet binds a copy; popDealedTx unwinds the xid
 * stack only when given the current top; remove clears the ids. @After unbinds after each test.
 */
package kd.bos.context;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import kd.bos.exception.KDException;

public class KdtxRequestContextTest {

    @After
    public void unbind() {
        KdtxRequestContext.set(null);
    }

    @Test
    public void keepsTheTransactionStateOfTheThread() {
        KdtxRequestContext krc = KdtxRequestContext.get();
        assertSame(krc, KdtxRequestContext.get());
        krc.pushXidStack("x1");
        krc.pushXidStack("x2");
        krc.setXid("x2");
        krc.setBranchId("b1");
        krc.bindLocalTx(9L);
        assertEquals(2, krc.getXidStackSize());

        KdtxRequestContext copy = KdtxRequestContext.copy(krc);
        assertSame(krc, KdtxRequestContext.get());
        assertEquals("x2", copy.getXid());
        assertEquals("b1", copy.getBranchId());
        // The local transaction id of 9 is not copied; the copy holds 0.
        assertEquals(0L, copy.getLocalTxId());
        // The stacks are separate: popping the copy leaves the original at two entries.
        copy.popXidStack();
        assertEquals(2, krc.getXidStackSize());

        KdtxRequestContext.copyAndSet(krc);
        KdtxRequestContext bound = KdtxRequestContext.get();
        assertNotSame(krc, bound);
        assertEquals("x2", bound.peekXidStack());

        // An xid that is not the top of the stack leaves the state unchanged.
        KdtxRequestContext.popDealedTx("other");
        assertEquals("x2", bound.getXid());
        KdtxRequestContext.popDealedTx("x2");
        assertEquals("x1", bound.getXid());
        KdtxRequestContext.popDealedTx("x1");
        // Popping the last xid leaves both the xid and the stack null.
        assertNull(bound.getXid());
        assertNull(bound.getXidStack());

        assertNotSame(bound, KdtxRequestContext.create());
    }

    @Test
    public void rejectsLocalTxZeroAndRemovesTheXids() {
        KdtxRequestContext krc = KdtxRequestContext.create(false);
        // A local transaction id of 0 is refused with KDException.
        assertThrows(KDException.class, () -> krc.bindLocalTx(0L));
        krc.pushXidStack("x1");
        krc.setXid("x1");
        krc.setBranchId("b1");
        krc.remove();
        assertNull(krc.getXid());
        assertNull(krc.getBranchId());
        assertEquals(0, krc.getXidStackSize());
        // Unlike popping the last xid, remove empties the stack but keeps it non-null.
        assertNotNull(krc.getXidStack());
    }
}

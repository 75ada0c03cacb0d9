/*
 * Keeps transaction ids and commit bookkeeping for the current thread, with one instance per
 * thread held in a static ThreadLocal. get() always returns an instance, creating and installing
 * one if the thread has none. copyAndSet moves xid, branch id and the xid stack onto a new
 * instance, typically for another thread. The xid field and the xid stack work as a pair:
 * pushXidStack records a nested xid, and popDealedTx pops the finished one and makes the new top
 * the current xid.
 */
package kd.bos.context;

import java.io.Serializable;
import java.util.Stack;

import kd.bos.exception.KDException;

public final class KdtxRequestContext implements Serializable {

    private static final long serialVersionUID = 4623644258596122930L;

    private String xid;

    private int dtxType;

    private String branchId;

    /**
     * Null until the first push, and set back to null when popping empties it, so getXidStack can
     * return null.
     */
    private Stack<String> xidStack;

    /**
     * Replaces this thread's instance. Passing null clears it, after which get() creates and
     * installs a fresh one.
     */
    public static void set(KdtxRequestContext krc) {
        current.set(krc);
    }

    
    /**
     * Starts true on every new instance, including those built by copy().
     */
    private boolean isFirst = true;

    
    private boolean isCommitted = true;

    
    private boolean isBindLocalTx = false;

    
    /**
     * Zero means no local transaction is bound. bindLocalTx rejects 0, so a bound id is never 0.
     */
    private long localTxId = 0;

    /**
     * Starts at 0 and changes only through the increment and decrement methods below.
     */
    private int waitCommitStackSize;

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public int getDtxType() {
        return dtxType;
    }

    public void setDtxType(int dtxType) {
        this.dtxType = dtxType;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public long getLocalTxId() {
        return localTxId;
    }

    public void bindLocalTx(long localTxId) {
        if (localTxId == 0) {
            throw new KDException("local tx id is 0");
        }
        this.isBindLocalTx = true;
        this.localTxId = localTxId;
    }

    /**
     * Builds an instance that is not bound to the thread, and copies only xid, branchId and a
     * fresh stack. dtxType, the flags, the counter and the local tx id keep their defaults. A null
     * rc yields a blank instance.
     */
    public static KdtxRequestContext copy(KdtxRequestContext rc) {
        KdtxRequestContext copy = create(false);
        if (rc != null) {
            copy.xid = rc.xid;
            copy.branchId = rc.branchId;
            copy.xidStack = deepCopyStack(rc.xidStack);
        }
        return copy;
    }

    /**
     * Iterating a Stack runs from bottom to top, so pushing in that order rebuilds the same order:
     * [a, b] copies to [a, b], with b still on top. The result is empty rather than null for a
     * null source.
     */
    private static Stack<String> deepCopyStack(Stack<String> stack) {
        Stack<String> stackNew = new Stack<>();
        if (stack != null) {
            for (String xid : stack) {
                stackNew.push(xid);
            }
        }
        return stackNew;
    }

    
    public static void copyAndSet(KdtxRequestContext rc) {
        KdtxRequestContext copy = copy(rc);
        set(copy);
    }

    private static ThreadLocal<KdtxRequestContext> current = new ThreadLocal<>();

    public static KdtxRequestContext create() {
        return create(true);
    }

    public static KdtxRequestContext create(boolean setCurrent) {
        KdtxRequestContext rc = new KdtxRequestContext();
        if (setCurrent) {
            set(rc);
        }
        return rc;
    }

    /**
     * Never returns null, unlike RequestContext.get().
     */
    public static KdtxRequestContext get() {
        KdtxRequestContext rc = current.get();
        if (rc == null) {
            rc = create();
        }
        return rc;
    }

    private KdtxRequestContext() {
    }
    
    

    public Stack<String> getXidStack() {
        return xidStack;
    }

    public void setXidStack(Stack<String> xidStack) {
        this.xidStack = xidStack;
    }

    /**
     * Nulling the emptied stack keeps getXidStackSize at 0 and lets the next push start a new
     * Stack.
     */
    public void popXidStack() {
        if (xidStack == null || xidStack.isEmpty()) {
            return;
        }
        xidStack.pop();

        if (xidStack.empty()) {
            this.xidStack = null;
        }
    }

    public String peekXidStack() {
        if (xidStack == null || xidStack.isEmpty()) {
            return null;
        }
        return xidStack.peek();
    }

    public void pushXidStack(String xid) {
        if (xidStack == null) {
            xidStack = new Stack<>();
        }

        xidStack.push(xid);
    }

    public int getXidStackSize() {
        if (this.xidStack == null) {
            return 0;
        }
        return this.xidStack.size();
    }

    /**
     * Clears the ids and empties the stack in place. The flags, the wait counter, the local tx
     * binding and the thread binding are all left as they are.
     */
    public void remove() {
        this.branchId = null;
        this.xid = null;
        if (xidStack != null) {
            xidStack.clear();
        }
    }

    public boolean isFirst() {
        return isFirst;
    }

    public void setFirst(boolean first) {
        isFirst = first;
    }

    public boolean isCommitted() {
        return isCommitted;
    }

    public void setCommitted(boolean committed) {
        isCommitted = committed;
    }

    public void incrWaitCommitSeze() {
        ++waitCommitStackSize;
    }

    public void decrWaitCommitSize() {
        --waitCommitStackSize;
    }

    public int getWaitCommitStackSize() {
        return this.waitCommitStackSize;
    }

    /**
     * Example: stack [a, b] with xid b becomes stack [a] with xid a. Popping again nulls the
     * stack, and the xid becomes null.
     */
    private static void popTx() {
        get().popXidStack();
        String runXid = get().peekXidStack();
        get().setXid(runXid);
    }

    /**
     * Pops only when the finished xid is the current one. With current xid b, popDealedTx("a")
     * changes nothing, while popDealedTx("b") moves the current xid to the next one down.
     */
    public static void popDealedTx(String doActionXid) {
        String nextDealXid = get().getXid();
        if (doActionXid.equals(nextDealXid)) {
            popTx();
        }
    }

}

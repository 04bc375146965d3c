/*
 * Keeps back and forward navigation history as trees of page records, one tree per top-level
 * viewport. Each node holds a history id, URL, post data, scroll position and snapshot, and its
 * children stand for nested frames. goingSomewhere is told of each new load, rebuilds the current
 * tree through putcurrent and pushes the previous tree onto the back stack. goBack and goForward
 * pop trees, pick the node that actually differs from what is loaded and reload it. Work that must
 * wait for a load (snapshots, scroll positions, child frames) is parked in tables keyed by history
 * id and drained by propertyChange as the viewport reports progress.
 */
package ice.storm;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class PseudoHistoryManager implements HistoryManager
{
    /**
     * Default cap for both stacks; get trims one oldest entry per call once a stack grows past its
     * cap.
     */
    private static final int LIMIT = 50;
    private int backHistorySize = LIMIT;
    private int forwardHistorySize = LIMIT;
    protected StormBase base;

    /**
     * Back stacks of earlier page trees, keyed by the root viewport's history id; index 0 holds
     * the oldest entry.
     */
    private Hashtable backhash = new Hashtable();
    /**
     * Forward stacks, keyed like backhash; any ordinary new navigation empties every one of them.
     */
    private Hashtable fwdhash = new Hashtable();
    /**
     * Current page tree of each top-level viewport, keyed by its history id; frame nodes live
     * inside that tree, not under their own keys.
     */
    private Hashtable currentPseudo = new Hashtable();
    /**
     * Last location and its post data per viewport, keyed by viewport id.
     */
    private Hashtable currentLocation = new Hashtable();
    /**
     * Nodes whose child frames must be applied only after their own document has arrived.
     */
    private Hashtable applyPVqueue = new Hashtable();
    /**
     * Nodes whose snapshot is restored when loading in their viewport ends.
     */
    private Hashtable snapshotqueue = new Hashtable();
    /**
     * Post data seen at a load request, held until putcurrent attaches it to the new node.
     */
    private Hashtable postdatatmp = new Hashtable();
    /**
     * Nodes whose scroll position is restored once no images remain outstanding.
     */
    private Hashtable scrollposqueue = new Hashtable();
    /**
     * URL that history navigation is about to load per viewport, so goingSomewhere treats that
     * load as a history move and pushes nothing.
     */
    private Hashtable hacklocs = new Hashtable();

    public PseudoHistoryManager(StormBase base)
    {
        this.base = base;
    }

    public void setBackHistorySize(int size) { backHistorySize = size; }
    public void setForwardHistorySize(int size) { forwardHistorySize = size; }
    public int getBackHistorySize() { return backHistorySize; }
    public int getForwardHistorySize() { return forwardHistorySize; }

    public String[] getBackHistory(String id) {
        return do_getHistory(id, backhash);
    }

    public void clearAllHistories() {
        /* NIY */
    }

    /**
     * Drops every record kept under this viewport's history id, and its current location and
     * own-load marker kept under its id, disposing each stacked entry before the tables forget it.
     */
    public void clearHistoryForViewport(Viewport view) {
        String id = view.getId();
        String histid = view.getHistoryId();

        Stack back = (Stack)backhash.get(histid);
        Stack fwd = (Stack)fwdhash.get(histid);

        do_clear(back);
        do_clear(fwd);

        backhash.remove(histid);
        fwdhash.remove(histid);

        currentPseudo.remove(histid);

        currentLocation.remove(id);
        hacklocs.remove(id);
        applyPVqueue.remove(histid);

        snapshotqueue.remove(histid);
        postdatatmp.remove(histid);
        scrollposqueue.remove(histid);
    }

    public String[] getForwardHistory(String id) {
        return do_getHistory(id, fwdhash);
    }

    public String getCurrentLocation(String id)
    {
        CurrentRecord rec = (CurrentRecord)currentLocation.get(id);
        if (rec == null)
            return null;
        return rec.loc;
    }

    public void reload(String viewport)
    {
        Viewport v = base.findViewportByName(viewport);
        // Looks up only the viewport's own history id, so for a frame viewport, whose node lives
        // inside its root's tree, nothing is found and the reload is skipped.
        PseudoViewport pv = (PseudoViewport)currentPseudo.get(
            v.getHistoryId());
        if (pv == null)
            return;
        reloadPV(pv);
    }

    public void goBack(String viewport, int jumpstone) {
        do_go(viewport, backhash, fwdhash, jumpstone);
    }

    public void goBack(String viewport) {
        goBack(viewport, 1);
    }

    public void goForward(String viewport) {
        goForward(viewport, 1);
    }

    public void goForward(String viewport, int jumpstone) {
        do_go(viewport, fwdhash, backhash, jumpstone);
    }

    /**
     * Called for each load a viewport starts; records it as the current location and tree and,
     * unless history navigation started it or it repeats the same URL and post data, moves the
     * previous tree onto the back stack and discards the forward stacks.
     */
    public void goingSomewhere(ContentLoader loader, String viewport) {
        // Frame loads and redirects leave history untouched.
        if (loader.isIframe() || loader.getRedirected())
            return;

        String targetLocation = loader.getLocation();

        if (targetLocation == null)
            return;

        String curloc = getCurrentLocation(viewport);

        currentLocation.put(viewport, new CurrentRecord(targetLocation,
                                                        loader.getPostData()));

        Viewport v = base.findViewportByName(viewport);
        String id = v.getHistoryId();
        // Taken before putcurrent so that it is the previous tree; putcurrent installs a cloned
        // tree when a frame changes, so this old one stays intact for the back stack.
        PseudoViewport pv = getcurrent(id);
        // False when the same URL is loaded again without fresh post data after a POST load; then
        // no history entry is made and no "modified" message is sent.
        boolean success = putcurrent(id, targetLocation);
        if (!success)
            return;

        // A match means applyPV or reloadPV started this load, so nothing is pushed and forward
        // history survives.
        String onejump = (String)hacklocs.get(viewport);
        if (onejump == null || !onejump.equals(targetLocation)) {
            if (curloc != null) {
                boolean same = curloc.equals(targetLocation);
                // Post data is compared by reference, so only the very same array counts as equal;
                // an equal copy still creates a new entry.
                boolean datasame = same && loader.getPostData() == pv.postData;
                same = same && datasame;
                if (!same) {
                    Stack back = get(v, backhash);
                    back.push(pv);

                    /* Clear forward stack */
                    Enumeration enum_fwd = fwdhash.elements();
                    // Forward stacks of every viewport are disposed, not only this one's.
                    while (enum_fwd.hasMoreElements()) {
                        Stack fwdstack = (Stack)enum_fwd.nextElement();
                        while (!fwdstack.isEmpty()) {
                            PseudoViewport spv = (PseudoViewport)fwdstack.pop();
                            spv.dispose();
                        }
                    }
                    fwdhash.clear();
                }
            }

            // Clears the markers of all viewports, once the first load after a history move has
            // passed through.
            hacklocs.clear();
        }

        base.sendViewportMessage(v, "history", null, "modified");
    }

    public boolean canGoBack(String viewport)
    {
        // get creates an empty stack when none exists, so null only comes from an unknown viewport
        // name.
        Stack stack = get(base.findViewportByName(viewport), backhash);
        if (stack == null)
            return false;
        return !stack.isEmpty();
    }

    public boolean canGoForward(String viewport)
    {
        Stack stack = get(base.findViewportByName(viewport), fwdhash);
        if (stack == null)
            return false;
        return !stack.isEmpty();
    }

    /**
     * Drives the deferred history work from viewport progress events; each branch consumes the
     * queued entry for the viewport's history id.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        Viewport viewport = (Viewport)e.getSource();
        Pilot pilot = viewport.getPilot();
        if (pilot == null)
            return;
        String id = viewport.getId();
        String historyId = viewport.getHistoryId();

        String propName = e.getPropertyName();
        String loc = getCurrentLocation(id);

        // Non-string new values count as empty, so the string tests below simply fail.
        String newval = "";

        if (e.getNewValue() instanceof String)
            newval = (String)e.getNewValue();

        // Scroll restoration waits until the outstanding image count reports zero.
        if (propName.equals("outstandingImages") && newval.equals("0")) {
            PseudoViewport pv = (PseudoViewport)scrollposqueue.get(
                historyId);
            if (pv != null) {
                Point p = pv.scrollPosition;
                if (p != null) {
                    pilot.setScrollPosition(p.x, p.y);

                }
                scrollposqueue.remove(historyId);

            }
        } else if (propName.startsWith("vi") && newval.startsWith("ch")) {
            // For a property starting with the first prefix and a value starting with the second,
            // the children queued by applyPV are applied now.
            PseudoViewport pv = (PseudoViewport)applyPVqueue.get(historyId);

            if (pv != null) {
               applyPVChildren(pv);
               applyPVqueue.remove(historyId);
            }
        } else
        if (propName.equals("contentLoading")) {
            // At a load request, state of the page being left is captured: its scroll position,
            // any outgoing post data and the snapshots of its tree.
            if (newval.equals("request")) {
                if (loc == null)
                    return;

                // Record scroll posistion before we eat any content
                PseudoViewport pv = getcurrent(historyId);
                Point p = new Point();
                p = pilot.getScrollPosition(p);
                if (p != null && pv != null) {
                    // A zero position is not stored, so a position saved earlier is kept.
                    if (p.x != 0 || p.y != 0)
                        pv.scrollPosition = p;
                }
                ContentLoader loader = (ContentLoader)e.getOldValue();
                if (loader == null)
                    return;
                // Parked so that putcurrent can attach it to the node of the new location.
                if (loader.getPostData() != null)
                    postdatatmp.put(historyId, loader.getPostData());
                String incoming_loc = loader.getLocation();
                // Same-location loads and frame loads skip the snapshot walk.
                if (loc.equals(incoming_loc))
                    return;    // Same

                if (viewport.getParent() != null)
                    return;    // is an iframe

                if (pv != null)
                    recordSnapshots(pv);
            } else if (newval.equals("end")) {
                // Restore the queued snapshot
                PseudoViewport pv = (PseudoViewport)snapshotqueue.get(
                    historyId);
                // The snapshot queued by applyPV is restored once, at load end.
                if (pv != null) {
                    pilot.applySnapshot(pv.snapshot);
                    snapshotqueue.remove(historyId);
                }
            }
        }
    }

    /**
     * Resolves the name to its root's stack through get, which can create an empty stack or trim
     * the oldest entry as a side effect, then lists URLs from bottom (oldest) to top.
     */
    private String[] do_getHistory(String id, Hashtable hash) {
        Viewport v = base.findViewportByName(id);
        id = v.getHistoryId();
        Vector stack = get(v, hash);
        int len = stack.size();
        String[] ret = new String[len];
        for (int i = 0; i < len; i++) {
            PseudoViewport pv = (PseudoViewport)stack.elementAt(i);
            ret[i] = pv.url;
        }
        return ret;
    }

    private byte[] getCurrentPostData(String id)
    {
        CurrentRecord rec = (CurrentRecord)currentLocation.get(id);
        if (rec == null)
            return null;
        return rec.postData;
    }

    private void do_clear(Stack stack) {
        if (stack == null)
            return;

        while (!stack.isEmpty()) {
            PseudoViewport p = (PseudoViewport)stack.pop();
            if (p != null)
                p.dispose();
        }
    }

    /**
     * Builds the node for a new location of the viewport with this history id and installs it in
     * the current tree; returns false only to refuse a repost.
     */
    private boolean putcurrent(String id, String location) {
        Viewport parent = null;
        Viewport v = base.findViewportByHistoryId(id);
        Viewport root = v;
        boolean got_top = true;

        // root ends at the top-level viewport; parent is set only on the first step, so it holds
        // the immediate parent, and got_top stays true only for a top-level viewport.
        while (root.getParent() != null) {
            root = root.getParent();
            if (got_top)
                parent = root;
            got_top = false;
        }

        PseudoViewport pv = new PseudoViewport(id, location);
        byte b[] = (byte[])postdatatmp.get(id);
        String curloc = getCurrentLocation(v.getId());
        if (curloc != null) {
            // Loading the URL already shown, when it was shown with post data and no new post data
            // is pending, is refused.
            if (curloc.equals(location)) {
                if (getCurrentPostData(v.getId()) != null) {
                    if (b == null) {
                        return false;    // Avoid POST based reposts
                    }
                }
            }
        }

        if (b != null) {
            pv.postData = b;
            postdatatmp.remove(id);
        }

        // A top-level node replaces the whole current tree.
        if (got_top) {
            currentPseudo.put(id, pv);
        } else {
            PseudoViewport pvRoot = getcurrent(root.getHistoryId());

            // When root or parent has no node yet, a recursive call builds one from its current
            // location, so ancestors exist before a child is attached.
            if (pvRoot == null) {
                putcurrent(root.getHistoryId(), getCurrentLocation(root.getId()));
                pvRoot = getcurrent(root.getHistoryId());
            }

            PseudoViewport pvParent = findPV(pvRoot, parent.getHistoryId(),
                                             true);

            if (pvParent == null) {
                putcurrent(parent.getHistoryId(),
                           getCurrentLocation(parent.getId()));

                pvParent = findPV(pvRoot, parent.getHistoryId(), true);
            }

            PseudoViewport pvOld = findPV(pvParent, id, true);

            // Replacing an existing frame node works on a clone, so the previous tree is left
            // unchanged. Example: top T shows frame F at a; F moves to b; the clone T' gets F:b in
            // place of F:a and becomes current while T keeps F:a. Other nodes of T' start without
            // snapshots, scroll positions or post data.
            if (pvOld != null) {
                // Clone root
                PseudoViewport newRoot = clonePV(pvRoot);
                // Clone new guy in newRoot and replace him.
                PseudoViewport newParent = findPV(newRoot,
                    parent.getHistoryId(), true);
                PseudoViewport newOld = findPV(newParent, id, true);
                replacePVChild(newParent, newOld, pv);
                currentPseudo.put(root.getHistoryId(), newRoot);
            } else {
                // A frame seen for the first time is added as a child, replacing any direct child
                // with the same history id.
                addPVChild(pvParent, pv);
            }
        }
        return true;
    }

    /**
     * Returns the tree stored under this id, else the tree of the id's top-level viewport; null if
     * the viewport is unknown.
     */
    private PseudoViewport getcurrent(String id) {
        Viewport view = base.findViewportByHistoryId(id);
        if (view == null)
            return null;

        // This hashtable now only stores the root level guys, so find
        // root
        PseudoViewport dpv = (PseudoViewport)currentPseudo.get(id);

        if (dpv == null) {
            // Didn't find one, maybe we're a child, so lets have a looksee
            while (view.getParent() != null)
                view = view.getParent();
            id = view.getHistoryId();
            dpv = (PseudoViewport)currentPseudo.get(id);
        }
        return dpv;
    }

    // If a stack for this viewport exists return it. If it doesn't create
    // one and install it.
    private Stack get(Viewport v, Hashtable hash) {
        // Null only for a null viewport, which canGoBack and canGoForward turn into false.
        if (v == null)
            return null;

        Viewport root = v;
        while (root.getParent() != null)
            root = root.getParent();
        String id = root.getHistoryId();

        Stack stack = (Stack)hash.get(id);

        if (stack == null) {
            stack = new Stack();
            hash.put(id, stack);
        } else {
            // The cap is picked by table identity: back cap for backhash, forward cap otherwise.
            int remlim = forwardHistorySize;

            if (hash == backhash)
                remlim = backHistorySize;

            // One oldest entry is dropped per call, before the caller pushes, so with the default
            // cap of 50 a stack of 51 shrinks to 50 and can return to 51 after the push.
            if (stack.size() > remlim) {
                PseudoViewport p = (PseudoViewport)stack.elementAt(0);
                if (p != null)
                    p.dispose();
                stack.removeElementAt(0);     // Fixes unbounded growth
            }
        }
        return stack;
    }

    /**
     * Moves up to jumpstone steps from one stack to the other, then loads the final target once.
     * Example: back stack [A, B] with B on top and jumpstone 2: B's applicable node replaces the
     * current tree, which goes forward; then A's applicable node replaces it and B's node goes
     * forward; A's node is applied. Steps past an empty stack do nothing.
     */
    private void do_go(String viewport, Hashtable backtrack,
                       Hashtable forwardtrack, int jumpstone) {
        Viewport v = base.findViewportByName(viewport);

        Stack source = get(v, backtrack);
        if (source == null)
            return;

        PseudoViewport cur = getcurrent(v.getHistoryId());

        int count = 0;
        for (int i = 0; i < jumpstone; i++) {
            if (!source.isEmpty()) {
                PseudoViewport oldcur = cur;
                // milestone walk
                cur = getApplicablePV((PseudoViewport)source.pop());
                if (cur == null)
                    return;

                if (oldcur != null)
                    get(v, forwardtrack).push(oldcur);
                count = i+1;
            }
        }
        // count stays 0 when the source stack was empty, so nothing is loaded.
        if (count > 0)
            applyPV(cur);
    }

    /**
     * Stores the pilot snapshot of each viewport in the tree into its node, depth first; a node
     * whose viewport or pilot is gone keeps its old snapshot, as does everything below it.
     */
    private void recordSnapshots(PseudoViewport base) {
        // Brute force and stupid, but correct
        Viewport v = this.base.findViewportByHistoryId(base.historyId);
        if (v == null) {
            return;
        }
        Pilot pilot = v.getPilot();
        if (pilot == null) {
            return;
        }
        Object snapshot = pilot.getSnapshot();
        if (snapshot != null) {
            base.snapshot = snapshot;
        }

        PseudoViewport child = base.first;
        while (child != null) {

            recordSnapshots(child);
            child = child.next;
        }
    }

    // Return the first (if any) of this PPV's matches that are okay
    private PseudoViewport getApplicablePV(PseudoViewport base) {
        // A node whose viewport shows a different URL, or the same URL with a different post data
        // array, is returned as is; a matching node is searched through its children in order, and
        // null comes back when the whole subtree matches or the viewport is gone.
        if (base == null)
            return null;

        PseudoViewport found = null;
        Viewport v = this.base.findViewportByHistoryId(base.historyId);

        if (v == null)
            return null;

        String loc = getCurrentLocation(v.getId());
        if (loc != null && loc.equals(base.url)) {
            byte b[] = getCurrentPostData(v.getId());

            if (b != base.postData)
                return base;    // Dynamic reloading hence not same

            PseudoViewport cur = base.first;
            while (cur != null) {
                found = getApplicablePV(cur);
                if (found != null)
                    return found;
                cur = cur.next;
            }

            return found;
        }
        return base;
    }

    /**
     * Restores a node: queues its snapshot and scroll position, marks the viewport's pending URL
     * in hacklocs, then either applies its children at once or loads its URL and defers the
     * children.
     */
    private void applyPV(PseudoViewport base) {
        Viewport v = this.base.findViewportByHistoryId(base.historyId);

        if (v == null)
            return;

        if (base.snapshot != null) {
            snapshotqueue.put(base.historyId, base);
        }
        if (base.scrollPosition != null) {
            scrollposqueue.put(base.historyId, base);
        }

        hacklocs.put(v.getId(), base.url);

        String loc = getCurrentLocation(v.getId());
        boolean okay = loc != null;
        // okay needs the same URL and the identical post data array; only then is the shown
        // document reused.
        if (okay) {
            boolean sameloc = loc.equals(base.url);
            okay = sameloc;
            if (sameloc) {
                byte b[] = getCurrentPostData(v.getId());
                byte b2[] = base.postData;
                okay = b == b2;
            }
        }

        if (base.first != null) {
            if (okay)
                applyPVChildren(base);
            else {
                // The children wait until propertyChange sees the viewport report the awaited
                // state.
                applyPVqueue.put(base.historyId, base);
            }
        }

        if (!okay) {
            // The second argument is whether the node has frame children.
            ContentLoader loader = new ContentLoader(base.url,
                (base.first != null));

            if (base.postData != null) {
                loader.setPostData(null, base.postData);
            }

            this.base.renderContent(loader, v.getId());
        }
    }

    private void applyPVChildren(PseudoViewport pv) {
        PseudoViewport child = pv.first;

        while (child != null) {
            applyPV(child);
            child = child.next;
        }
        applyPVqueue.remove(pv.historyId);
    }

    /**
     * Reloads by URL only; post data and snapshot are not reapplied, while the scroll position is
     * queued and hacklocs keeps the load off the back stack.
     */
    private void reloadPV(PseudoViewport pv) {
        Viewport viewport = base.findViewportByHistoryId(pv.historyId);
        if (viewport == null)
            return;

        if (pv.scrollPosition != null)
            scrollposqueue.put(pv.historyId, pv);

        hacklocs.put(viewport.getId(), pv.url);
        base.renderContent(pv.url, null, viewport.getName());

    }

    /**
     * Copies only history ids, URLs and child structure, not snapshots, scroll positions or post
     * data.
     */
    private PseudoViewport clonePV(PseudoViewport prot) {
        PseudoViewport copy = new PseudoViewport(prot.historyId, prot.url);
        PseudoViewport cur = prot.first;

        while (cur != null) {
            addPVChild(copy, clonePV(cur));
            cur = cur.next;
        }
        return copy;
    }

    private void addPVChild(PseudoViewport base, PseudoViewport add) {

        if (base == null || add == null)
            return;

        // Looks only at direct children, so a frame id already present is replaced in place and
        // its old subtree disposed.
        PseudoViewport old = findPV(base, add.historyId, false);
        if (old != null)
            replacePVChild(base, old, add);
        else
            base.addChild(add);
    }

    private void replacePVChild(PseudoViewport base, PseudoViewport old,
                                PseudoViewport fresh)
    {
        // old is disposed after the splice, so callers must not use it afterwards.
        base.replaceChild(old, fresh);
        if (old != null)
            old.dispose();
    }

    /**
     * Returns base itself when it matches; otherwise searches children in order, depth first when
     * recurse is true, only direct children when false; null when nothing matches.
     */
    private PseudoViewport findPV(PseudoViewport base, String id,
                                  boolean recurse)
    {
        PseudoViewport pv = null;
        if (base == null)
            return null;
        if (id.equals(base.historyId))
            return base;

        pv = base.first;
        while (pv != null) {
            if (recurse) {
                PseudoViewport rec = findPV(pv, id, true);
                if (rec != null)
                    return rec;
            } else if (id.equals(pv.historyId)) {
                return pv;
            }

            pv = pv.next;
        }
        return pv;
    }
}

/* Stand-in for the child fragment managers of newer support libraries, which r7 lacks: a fragment manager of a
   fragment's own, for the pages it holds, attached to the fragment's activity and resumed at once. */
package android.support.v4.app;

public final class ChildFragmentManager {

    public static FragmentManager create(FragmentActivity activity) {
        FragmentManagerImpl manager = new FragmentManagerImpl();
        manager.attachActivity(activity);
        manager.dispatchCreate();
        manager.dispatchActivityCreated();
        manager.dispatchStart();
        manager.dispatchResume();
        return manager;
    }

    public static void destroy(FragmentManager manager) {
        ((FragmentManagerImpl) manager).dispatchDestroy();
    }
}

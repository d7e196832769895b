// Stand-in for androidx.viewbinding.ViewBinding (the view-binding runtime is not served here):
// the interface that the generated *Binding classes implement.
package androidx.viewbinding;

public interface ViewBinding {
    android.view.View getRoot();
}

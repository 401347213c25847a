/*
 * Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime, not served here):
 * inflates a layout and hands the view to the binding class that the app's DataBinderMapperImpl
 * names for it.
 */
package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class DataBindingUtil {

    /** The app's mapper from layout ids to binding classes. */
    public interface DataBinderMapper {
        ViewDataBinding getDataBinder(View view, int layoutId);
    }

    private DataBindingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent, boolean attachToParent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        View root = attachToParent && parent != null ? parent.getChildAt(parent.getChildCount() - 1) : view;
        return (T) mapper(inflater).getDataBinder(root, layoutId);
    }

    private static DataBinderMapper mapper(LayoutInflater inflater) {
        String name = inflater.getContext().getApplicationContext().getPackageName() + ".DataBinderMapperImpl";
        try {
            return (DataBinderMapper) Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No data-binding mapper " + name, e);
        }
    }
}

package com.obberex.mhcsdk.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps views in a SwipeRefreshLayout through reflection, so the class works when that library is
 * absent.
 */
public class SwipeWrapper {

  private static final String TAG = "SwipeWrapper";

  /**
   * Holds the root view to insert and, when the wrapper exists, the layout and its setRefreshing
   * method; both are null in the fallback.
   */
  public static class SwipeHandle {
    private final View rootView;
    private final Object swipeLayoutInstance;
    private final Method setRefreshingMethod;


    SwipeHandle(View rootView, Object swipeLayoutInstance, Method setRefreshingMethod) {
      this.rootView = rootView;
      this.swipeLayoutInstance = swipeLayoutInstance;
      this.setRefreshingMethod = setRefreshingMethod;
    }


    public View getView() {
      return rootView;
    }


    /**
     * Does nothing on a fallback handle.
     */
    public void setRefreshing(boolean refreshing) {
      try {
        if (setRefreshingMethod != null && swipeLayoutInstance != null) {
          setRefreshingMethod.invoke(swipeLayoutInstance, refreshing);
        }
      } catch (Exception e) {
        Log.e(TAG, "Failed to call setRefreshing", e);
      }
    }
  }


  /**
   * Programmatically create a SwipeRefreshLayout and add 'content' as its child.
   * The supplied 'onRefresh' runnable will be invoked when the user performs a pull-to-refresh.
   * <p>
   * If the SwipeRefreshLayout class is not found (dependency missing), returns a SwipeHandle containing the original content view.
   *
   * @param context    Context used to create the SwipeRefreshLayout
   * @param content    The view to wrap (e.g. the RecyclerView)
   * @param onRefresh  Runnable to handle refresh (can be null)
   * @return SwipeHandle with either the SwipeRefreshLayout root or the original content if not available.
   */
  public static SwipeHandle createSwipeWrapper(Context context, View content, final Runnable onRefresh) {
    try {
      Class<?> swipeClass = Class.forName("androidx.swiperefreshlayout.widget.SwipeRefreshLayout");
      Constructor<?> ctor = swipeClass.getConstructor(Context.class);
      Object swipeInstance = ctor.newInstance(context);

      if (swipeInstance instanceof ViewGroup) {
        ((ViewGroup) swipeInstance).addView(content);
      }

      Class<?> listenerClass = Class.forName("androidx.swiperefreshlayout.widget.SwipeRefreshLayout$OnRefreshListener");
      // The proxy handles every listener method, answering null; only onRefresh runs the runnable.
      InvocationHandler handler = (proxy, method, args) -> {
        if (method.getName().equals("onRefresh") && onRefresh != null) {
          onRefresh.run();
        }
        return null;
      };

      Object listenerProxy = Proxy.newProxyInstance(listenerClass.getClassLoader(),
        new Class[]{listenerClass}, handler);
      Method setOnRefresh = swipeClass.getMethod("setOnRefreshListener", listenerClass);
      setOnRefresh.invoke(swipeInstance, listenerProxy);

      Method setRefreshingMethod = swipeClass.getMethod("setRefreshing", boolean.class);

      return new SwipeHandle((View) swipeInstance, swipeInstance, setRefreshingMethod);

    } catch (ClassNotFoundException cnfe) {
      // Library not present. Return a handle wrapping original content for safety.
      Log.e(TAG, "SwipeRefreshLayout not found. Skipping wrapper.");
      return new SwipeHandle(content, null, null);
    } catch (Exception e) {
      Log.e(TAG, "Failed to create SwipeRefreshLayout reflectively", e);
      return new SwipeHandle(content, null, null);
    }
  }


  /**
   * Wrap an already-inflated XML view (for example R.id.recyclerView) in a SwipeRefreshLayout programmatically.
   * The wrapper view will be placed into the XML's parent at the same index as the original view and the XML view
   * will be removed from its parent and added as the content of the wrapper.
   * <p>
   * If the library is missing or the wrapper cannot be inserted, returns a SwipeHandle with the original view.
   *
   * @param viewToBeWrapped  the inflated view (typically from view.findViewById)
   * @param onRefresh   runnable to run on refresh
   * @return SwipeHandle (root may be the wrapper or the original view if fallback)
   */
  public static SwipeHandle wrapXmlViewInSwipe(View viewToBeWrapped, final Runnable onRefresh) {
    // Gives a handle with a null view, so callers must check getView before using it.
    if (viewToBeWrapped == null) return new SwipeHandle(null, null, null);
    ViewGroup parent = (ViewGroup) viewToBeWrapped.getParent();
    if (parent == null) {
      Log.e(TAG, "ViewToBeWrapped has no parent, cannot wrap");
      return new SwipeHandle(viewToBeWrapped, null, null);
    }

    int index = -1;
    for (int i = 0; i < parent.getChildCount(); i++) {
      if (parent.getChildAt(i) == viewToBeWrapped) {
        index = i;
        break;
      }
    }
    if (index == -1) {
      Log.e(TAG, "ViewToBeWrapped not found in its parent");
      return new SwipeHandle(viewToBeWrapped, null, null);
    }

    // 1) remove from parent
    ViewGroup.LayoutParams originalParams = viewToBeWrapped.getLayoutParams();
    parent.removeViewAt(index);

    // 2) create wrapper around the same view instance
    Context ctx = viewToBeWrapped.getContext();
    // On failure this returns the original view, which step 3 puts back at its old index.
    SwipeHandle handle = createSwipeWrapper(ctx, viewToBeWrapped, onRefresh);

    // 3) insert wrapper at the same index
    if (originalParams != null) {
      parent.addView(handle.getView(), index, originalParams);
    } else {
      parent.addView(handle.getView(), index);
    }

    return handle;
  }

}

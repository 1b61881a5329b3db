/*
 * Slides a bottom navigation bar out of view while nested content scrolls down and back in when it
 * scrolls up, animating translationY over 300 ms between zero and the bar's measured height. Only
 * vertical nested scrolls are accepted.
 */
package nu.bi.coreapp;

import android.view.View;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class BottomNavigationViewBehavior extends CoordinatorLayout.Behavior<BottomNavigationView> {
  /**
   * Captured on each layout so the hide offset moves the bar down by exactly its own height.
   */
  public int bottomBarHeight;

  public BottomNavigationViewBehavior() {
  }

  @Override
  public boolean layoutDependsOn(CoordinatorLayout parent, BottomNavigationView child, View dependency) {
    // Any FrameLayout sibling counts as a dependency, so the coordinator lays the bar out after
    // it.
    return dependency instanceof FrameLayout;
  }

  @Override
  public boolean onLayoutChild(CoordinatorLayout parent, BottomNavigationView child, int layoutDirection) {
    bottomBarHeight = child.getHeight();
    return super.onLayoutChild(parent, child, layoutDirection);
  }

  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, BottomNavigationView bottomBar, View target, int dx, int dy, int[] consumed) {
    super.onNestedPreScroll(coordinatorLayout, bottomBar, target, dx, dy, consumed);
    // Positive dy, scrolling further down the content, hides the bar; negative shows it; zero
    // leaves it as is.
    if (dy > 0) {
      bottomBar.clearAnimation();
      bottomBar.animate().translationY(bottomBarHeight).setDuration(300);
    } else if (dy < 0) {
      bottomBar.clearAnimation();
      bottomBar.animate().translationY(0).setDuration(300);
    }
  }

  @Override
  public void onNestedScroll(
      CoordinatorLayout coordinatorLayout,
      BottomNavigationView bottomBar,
      View target,
      int dxConsumed,
      int dyConsumed,
      int dxUnconsumed,
      int dyUnconsumed
  ) {
    super.onNestedScroll(coordinatorLayout, bottomBar, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    // Same rule applied to the distance the scrolling child consumed, so the bar follows both
    // phases of a scroll.
    if (dyConsumed > 0) {
      bottomBar.clearAnimation();
      bottomBar.animate().translationY(bottomBarHeight).setDuration(300);
    } else if (dyConsumed < 0) {
      bottomBar.clearAnimation();
      bottomBar.animate().translationY(0).setDuration(300);
    }
  }

  @Override
  public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final BottomNavigationView child, final View directTargetChild, final View target, final int nestedScrollAxes) {
    // Accepting vertical scrolls is what routes them to the two scroll callbacks above.
    return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
  }
}

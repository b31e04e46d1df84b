/*
 * Holds the timeline markers, their 60x60 icons and a list of positions of the markers that fall
 * in the window ahead of the playhead. updateMarkersVisibleArray adds or drops one marker's
 * position at a time, and the range and closest-position searches read only that list. Icons are
 * built once per process, in marker-type order, and picked by each marker's type. The click
 * listener is held weakly so this manager does not keep it alive.
 */
package com.braderel.playerlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.braderel.coreplayer.Marker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class MarkerManager {

  private static final String LOG_TAG = "MarkerManager";
  private Context context;
  private List<Marker> markers = new ArrayList<>();
  private List<Long> visibleMarkerPositions = new ArrayList<>();
  private WeakReference<OnClickListener> listener;
  /**
   * Static, so every instance shares the icons built with the first context that asks for them.
   */
  private static ArrayList<Bitmap> mBitmapArrayList;

  interface OnClickListener {
    void onMarkerClick(Marker marker);
  }

  MarkerManager(Context context, OnClickListener listener) {
    this.context = context;
    this.listener = new WeakReference<OnClickListener>(listener);
  }

  void setMarkers(List<Marker> markers) {
    this.markers = markers;
  }

  List<Marker> getMarkers() {
    return markers;
  }

  public ArrayList<Bitmap> getmBitmapArrayList() {
    if (mBitmapArrayList == null || mBitmapArrayList.size() == 0) {
      mBitmapArrayList = initBitmap();
    }
    return mBitmapArrayList;
  }

  Bitmap getBitmap(Marker marker) {
    int markerImageIndex = marker.getType();
    // A type with no matching icon falls back to the first one.
    if (markerImageIndex >= getmBitmapArrayList().size()) markerImageIndex = 0;
    return getmBitmapArrayList().get(markerImageIndex);
  }

  public ArrayList<Bitmap> initBitmap() {
    ArrayList<Bitmap> bitmapArrayList = new ArrayList<>();
    for (int i = 0; i < MarkerType.values().length; i++) {
      Bitmap bmp =
              Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), MarkerType.fromOrdinal(i).getIconResId()), 60, 60, false);
      bitmapArrayList.add(bmp);
    }
    return bitmapArrayList;
  }

  boolean hasVisibleMarkers() {
    return visibleMarkerPositions != null && visibleMarkerPositions.size() > 0;
  }

  public long getClosestMarkerInRange(long fromPosition, long toPosition, long position) {
    List<Long> eligibleMarkers = new ArrayList<>();
    if (visibleMarkerPositions != null) {
      for (long m : visibleMarkerPositions) {
        if (fromPosition <= m && m <= toPosition)
          eligibleMarkers.add(m);
      }
    }
    return findClosestMarkerPos(eligibleMarkers, position);
  }

  /**
   * Returns 0 for an empty list. Ties keep the earlier entry because the comparison is strict;
   * e.g. for [100, 300] and position 200 the result is 100.
   */
  public long findClosestMarkerPos(List<Long> markers, long position) {
    if (markers == null || markers.size() <= 0) return 0;
    long closest = markers.get(0);
    for (long m : markers) {
      if (Math.abs(closest - position) > Math.abs(position - m))
        closest = m;
    }
    return closest;
  }

  /**
   * Only fills an empty list. With N marker types it adds 4N markers starting at maxDuration, 15
   * seconds apart, with types cycling 0 to N-1; numberOfSegments is only checked against zero.
   */
  void populateFakeMarkers(long maxDuration, int numberOfSegments) {
    // Add fake markers to the array
    if (markers.size() > 0) return;
    if (maxDuration == 0 || numberOfSegments == 0) return;
    int numberOfMarkersPerSegment = MarkerType.values().length * 4;
    int fakeID = 0;
    for (int i = 0; i < numberOfMarkersPerSegment; i++) {
      long pos = maxDuration + i * (1000 * 15);
      markers.add(new Marker(fakeID, pos, 0, "", i % MarkerType.values().length, false));
      fakeID++;
    }
  }

  /**
   * A marker counts as visible from currentPosition to currentPosition + screenWidth + 5000.
   * Entries are keyed by position, so two markers at the same position share one entry, and
   * removing one drops it for both.
   */
  public void updateMarkersVisibleArray(Marker marker, long currentPosition, int screenWidth) {
    long markerPos = marker.getPos();
    int index = visibleMarkerPositions == null ? -1 : visibleMarkerPositions.indexOf(markerPos);
    if (!marker.isDeleted()
        && (marker.getPos() >= currentPosition && marker.getPos() <= currentPosition + screenWidth + 5000)) {
      if (index == -1) {
        visibleMarkerPositions.add(markerPos);
      }
    } else {
      if (index != -1) {
        visibleMarkerPositions.remove(index);
      }
    }
  }
}

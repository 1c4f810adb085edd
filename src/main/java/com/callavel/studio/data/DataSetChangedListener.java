/*
 * Callback contract tagged as an EventListener; implementers receive each DataSetChangedEvent
 * through dataSetChanged.
 */
package com.callavel.studio.data;

import java.util.EventListener;

public interface DataSetChangedListener extends EventListener {
  void dataSetChanged(DataSetChangedEvent event);
}

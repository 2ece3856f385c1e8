/*
 * Callback notified with lists of items that were added or removed.
 */
package app.work;

import java.util.List;

public interface NetworkListListener {
   void onItemsAdded(List items);

   void onItemsRemoved(List items);
}

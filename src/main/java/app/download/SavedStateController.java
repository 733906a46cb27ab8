/*
 * Pairs a SavedStateRegistry with its owner and drives it through attach and save. performAttach
 * must run while the owner's lifecycle is still INITIALIZED and throws otherwise. It adds a
 * Recreator observer and then restores the registry from the given bundle. performSave later
 * writes the registry's contents into an outgoing bundle. getSavedStateRegistry hands out the same
 * registry used by both steps.
 */
package app.download;

import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.Recreator;
import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

public final class SavedStateController {
   public final SavedStateRegistryOwner owner;
   public final SavedStateRegistry savedStateRegistry = new SavedStateRegistry();

   public SavedStateController(SavedStateRegistryOwner owner) {
      this.owner = owner;
   }

   public static SavedStateController create(SavedStateRegistryOwner owner) {
      return new SavedStateController(owner);
   }

   public void performSave(Bundle outBundle) {
      this.savedStateRegistry.performSave(outBundle);
   }

   public SavedStateRegistry getSavedStateRegistry() {
      return this.savedStateRegistry;
   }

   public void performAttach(Bundle savedState) {
      Lifecycle lifecycle = this.owner.getLifecycle();
      if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
         throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
      }
      lifecycle.addObserver(new Recreator(this.owner));
      this.savedStateRegistry.performRestore(lifecycle, savedState);
   }
}

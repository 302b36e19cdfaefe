/*
 * Firebase component factory that builds ML Kit's RemoteModelManager from the set of all
 * RemoteModelManagerRegistration components in the container.
 */
package registrars;

import java.util.Set;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.model.RemoteModelManager;

public final class SetComponentFactory implements ComponentFactory {
  public SetComponentFactory() {}

  @Override // ComponentFactory
  public final Object create(ComponentContainer container) {
    // Gathers every RemoteModelManagerRegistration bound in the container into one RemoteModelManager.
    Set set = container.setOf(RemoteModelManager.RemoteModelManagerRegistration.class);
    // The raw-typed set is passed straight to the constructor without any element check.
    return new RemoteModelManager(set);
  }
}

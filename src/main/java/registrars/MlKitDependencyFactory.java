/*
 * Firebase component factory that builds ML Kit's ModelFileHelper from the MlKitContext resolved
 * from the container on each create call.
 */
package registrars;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.sdkinternal.model.ModelFileHelper;

public final class MlKitDependencyFactory implements ComponentFactory {
  public MlKitDependencyFactory() {}

  @Override // ComponentFactory
  public final Object create(ComponentContainer container) {
    // Builds the ModelFileHelper around the MlKitContext resolved from the container.
    return new ModelFileHelper(container.get(MlKitContext.class));
  }
}

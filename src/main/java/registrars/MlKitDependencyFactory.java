package registrars;

import com.google.mlkit.common.sdkinternal.i_2;

import components.DependencyContainer;
import components.DependencyFactory;
import modelstore.ModelStore;

public final class MlKitDependencyFactory implements DependencyFactory {
  public MlKitDependencyFactory() {}

  @Override // DependencyFactory
  public final Object create(DependencyContainer container) {
    // Builds the ModelStore around the i_2 instance resolved from the container.
    return new ModelStore(container.get(i_2.class));
  }
}

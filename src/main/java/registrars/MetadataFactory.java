package registrars;

import com.google.mlkit.common.sdkinternal.i_2;

import components.DependencyContainer;
import components.DependencyFactory;
import modelmanager.DefaultModelManager;

public final class MetadataFactory implements DependencyFactory {
  public MetadataFactory() {}

  @Override // DependencyFactory
  public final Object create(DependencyContainer container) {
    // DefaultModelManager is built from the container's i_2, as ModelStore is.
    return new DefaultModelManager(container.get(i_2.class));
  }
}

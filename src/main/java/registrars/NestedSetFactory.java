package registrars;

import components.DependencyContainer;
import components.DependencyFactory;
import modelmanager.DefaultModelManager;
import registry.DefaultModel;
import registry.ModelRegistry;

public final class NestedSetFactory implements DependencyFactory {
  public NestedSetFactory() {}

  @Override // DependencyFactory
  public final Object create(DependencyContainer container) {
    // Pairs DefaultModel with a DefaultModelManager provider; this is the element type
    // SetComponentFactory collects.
    return new ModelRegistry.Registration(DefaultModel.class, container.getProvider(DefaultModelManager.class));
  }
}

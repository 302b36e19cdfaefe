package registrars;

import java.util.Set;

import components.DependencyContainer;
import components.DependencyFactory;
import registry.ModelRegistry;

public final class SetComponentFactory implements DependencyFactory {
  public SetComponentFactory() {}

  @Override // DependencyFactory
  public final Object create(DependencyContainer container) {
    // Gathers every ModelRegistry.Registration bound in the container into one ModelRegistry.
    Set set = container.getAll(ModelRegistry.Registration.class);
    return new ModelRegistry(set);
  }
}

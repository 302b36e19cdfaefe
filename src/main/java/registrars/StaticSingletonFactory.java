package registrars;

import com.google.mlkit.common.sdkinternal.Cleaner;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class StaticSingletonFactory implements ComponentFactory {
  public StaticSingletonFactory() {}

  @Override // ComponentFactory
  public final Object create(ComponentContainer container) {
    // Ignores the container; the instance comes from the static Cleaner.create() call.
    return Cleaner.create();
  }
}

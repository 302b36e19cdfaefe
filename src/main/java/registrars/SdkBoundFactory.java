package registrars;

import com.google.mlkit.common.sdkinternal.Cleaner;
import com.google.mlkit.common.sdkinternal.CloseGuard;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class SdkBoundFactory implements ComponentFactory {
  public SdkBoundFactory() {}

  @Override // ComponentFactory
  public final Object create(ComponentContainer container) {
    // Wraps the Cleaner resolved from the container, the same type StaticSingletonFactory yields.
    return new CloseGuard.Factory(container.get(Cleaner.class));
  }
}

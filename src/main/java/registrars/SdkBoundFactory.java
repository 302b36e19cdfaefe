package registrars;

import com.google.mlkit.common.sdkinternal.a_2;
import com.google.mlkit.common.sdkinternal.b_2;

import components.DependencyContainer;
import components.DependencyFactory;

public final class SdkBoundFactory implements DependencyFactory {
  public SdkBoundFactory() {}

  @Override // DependencyFactory
  public final Object create(DependencyContainer container) {
    // Wraps the a_2 resolved from the container, the same type StaticSingletonFactory yields.
    return new b_2(container.get(a_2.class));
  }
}

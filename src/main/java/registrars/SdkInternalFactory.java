package registrars;

import com.google.mlkit.common.sdkinternal.j_2;

import components.DependencyContainer;
import components.DependencyFactory;

public final class SdkInternalFactory implements DependencyFactory {
  public SdkInternalFactory() {}

  @Override // DependencyFactory
  public final Object create(DependencyContainer container) {
    // Takes nothing from the container; each call constructs a fresh j_2.
    return new j_2();
  }
}

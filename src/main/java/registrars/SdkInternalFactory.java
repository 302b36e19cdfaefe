package registrars;

import com.google.mlkit.common.sdkinternal.MlKitThreadPool;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

public final class SdkInternalFactory implements ComponentFactory {
  public SdkInternalFactory() {}

  @Override // ComponentFactory
  public final Object create(ComponentContainer container) {
    // Takes nothing from the container; each call constructs a fresh MlKitThreadPool.
    return new MlKitThreadPool();
  }
}

package registrars;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;
import com.google.mlkit.common.internal.model.zzg;

public final class MetadataFactory implements ComponentFactory {
  public MetadataFactory() {}

  @Override // ComponentFactory
  public final Object create(ComponentContainer container) {
    // The custom remote model manager is built from the container's MlKitContext, as ModelFileHelper is.
    return new zzg(container.get(MlKitContext.class));
  }
}

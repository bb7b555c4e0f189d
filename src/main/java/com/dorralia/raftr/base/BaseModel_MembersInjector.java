/*
 * Injects a BaseModel's raftrData field from a RaftrData Provider held since construction or
 * create. injectMembers fetches one value per call and passes it to the static injectRaftrData,
 * which can also be used on its own to set the field without a provider.
 */
package com.dorralia.raftr.base;

import com.dorralia.raftr.storage.RaftrData;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseModel_MembersInjector implements MembersInjector<BaseModel> {
  private final Provider<RaftrData> raftrDataProvider;

  public BaseModel_MembersInjector(Provider<RaftrData> raftrDataProvider) {
    this.raftrDataProvider = raftrDataProvider;
  }

  public static MembersInjector<BaseModel> create(Provider<RaftrData> raftrDataProvider) {
    return new BaseModel_MembersInjector(raftrDataProvider);
  }

  @Override
  public void injectMembers(BaseModel instance) {
    injectRaftrData(instance, raftrDataProvider.get());
  }

  public static void injectRaftrData(BaseModel instance, RaftrData raftrData) {
    instance.raftrData = raftrData;
  }
}

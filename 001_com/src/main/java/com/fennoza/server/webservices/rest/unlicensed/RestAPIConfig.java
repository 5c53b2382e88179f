/*
 * Builds the unlicensed Jersey application. It registers the root, ping and licence resources
 * along with multipart support for uploads. A binder makes the given licence manager, cluster
 * server and node DAO injectable, together with a settings DAO and a helper, so the resources'
 * @Context fields can receive them.
 */
package com.fennoza.server.webservices.rest.unlicensed;

import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.web.SupplierFactory;
import com.fennoza.server.webservices.rest.LicenceResourceHelper;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class RestAPIConfig extends ResourceConfig
{
    public RestAPIConfig(final LicenceManager licenceManager, final ClusterServer clusterServer, final ClusterNodeDAO clusterNodeDao)
    {
      register(RootResource.class);
      register(RestServerResource.class);
      register(UnlicensedLicenceResource.class);
      register(MultiPartFeature.class);
  
      register(new AbstractBinder() {
        @Override
        protected void configure()
        {
          bind(licenceManager).to(LicenceManager.class);
          bind(clusterServer).to(ClusterServer.class);
          bind(clusterNodeDao).to(ClusterNodeDAO.class);
          // The settings DAO is not fetched here. It is handed over as a lambda to
          // SupplierFactory, so AppDataManager is not queried while this config is built.
          bindFactory(new SupplierFactory<>(() -> AppDataManager.getInstance().getServerSettingsDB())).to(ServerSettingDAO.class);
          // One helper instance is bound, so every request shares it.
          bind(new LicenceResourceHelper()).to(LicenceResourceHelper.class);
        }
      });
    }
}

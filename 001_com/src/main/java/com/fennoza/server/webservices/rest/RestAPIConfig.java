/*
 * Assembles the Jersey application for the server's REST API. The constructor registers resources,
 * filters and providers, then a series of HK2 binders. Those binders make the passed-in
 * collaborators, and the services and DAOs built here, injectable into the resources. Some
 * bindings hold one instance made at construction; others are factories resolved when a value is
 * injected. Nested factories supply per-request encoder data by reading the targeted encoder from
 * the request-scoped TargetedPrincipals, trying the Controller's cache by UUID, and otherwise
 * querying the encoder by name through a command executor. Construction also schedules SSL
 * maintenance and creates a system JWT for the user-app settings client.
 */
package com.fennoza.server.webservices.rest;

import com.digitalbarriers.configdb.client.ConfigDbClient;
import com.digitalbarriers.configdb.client.ConfigDbClientSupplier;
import com.digitalbarriers.utils.rest.RestErrorException;
import com.digitalbarriers.utils.rest.ThrowableExceptionMapper;
import com.digitalbarriers.utils.rest.factories.JacksonObjectMapperFactory;
import com.digitalbarriers.utils.rest.providers.JacksonObjectMapperProvider;
import com.digitalbarriers.utils.security.JWTManager;
import com.fennoza.protocol.configuration.ConnectionProfile;
import com.fennoza.protocol.security.access_control.rbac.RBACPrincipal;
import com.fennoza.protocol.security.crypto.evbasiccrypto.EVBasicCryptoModule;
import com.fennoza.protocol.xml.commands.ComponentInfo;
import com.fennoza.protocol.xml.commands.Profiles;
import com.fennoza.protocol.xml.data.EncoderSettings;
import com.fennoza.server.NetworkServer;
import com.fennoza.server.acme.AcmeChallengeServer;
import com.fennoza.server.acme.AcmeClientService;
import com.fennoza.server.acme.AcmeClientServiceImpl;
import com.fennoza.server.acme.CertificateStore;
import com.fennoza.server.application.UserAppSettings;
import com.fennoza.server.application.UserAppSettingsService;
import com.fennoza.server.application.UserAppSettingsServiceImpl;
import com.fennoza.server.cams.CamsRestClient;
import com.fennoza.server.cams.data.CamsPermissions;
import com.fennoza.server.cams.service.EncoderAlarmsService;
import com.fennoza.server.cams.service.EncoderAlarmsServiceImpl;
import com.fennoza.server.cluster.ClusterServer;
import com.fennoza.server.configuration.Configuration;
import com.fennoza.server.configuration.FeaturesService;
import com.fennoza.server.configuration.MobileDeviceConfigurationManager;
import com.fennoza.server.configuration.encoder.alarms.EncoderAlarmsStoreManager;
import com.fennoza.server.configuration.encoder.alarms.ScheduleActionsStoreManager;
import com.fennoza.server.configuration.encoder.central.EncoderConfigurationRepo;
import com.fennoza.server.configuration.impl.FeatureServiceImpl;
import com.fennoza.server.configuration.policy.PolicyManager;
import com.fennoza.server.configuration.user.UserConfigurationManager;
import com.fennoza.server.controller.ControlLookup;
import com.fennoza.server.controller.Controller;
import com.fennoza.server.controller.InternalControlSession;
import com.fennoza.server.controller.PrincipalChangeNotifier;
import com.fennoza.server.controller.StreamLookup;
import com.fennoza.server.data.AppDataManager;
import com.fennoza.server.data.DeepSleepController;
import com.fennoza.server.data.archive.DatabaseArchiveService;
import com.fennoza.server.data.archive.DatabaseArchiveServiceImpl;
import com.fennoza.server.data.archive.DatabaseArchiveStatus;
import com.fennoza.server.data.model.dao.AccessLogDAO;
import com.fennoza.server.data.model.dao.CamsArchiveDao;
import com.fennoza.server.data.model.dao.ClusterNodeDAO;
import com.fennoza.server.data.model.dao.EncoderEventsDAO;
import com.fennoza.server.data.model.dao.EncoderSettingsDAO;
import com.fennoza.server.data.model.dao.EncryptionKeysDAO;
import com.fennoza.server.data.model.dao.PasswordDAO;
import com.fennoza.server.data.model.dao.PendingFirmwareUpdatesDAO;
import com.fennoza.server.data.model.dao.ScramPasswordDAO;
import com.fennoza.server.data.model.dao.ServerSettingDAO;
import com.fennoza.server.data.model.dao.StreamDAO;
import com.fennoza.server.data.model.dao.TmsStatusDAO;
import com.fennoza.server.data.model.dao.UserPreferenceBlobDAO;
import com.fennoza.server.data.model.dao.UserSettingsDAO;
import com.fennoza.server.encoders.EncoderCapabilities;
import com.fennoza.server.encoders.EncoderCapabilitiesFactory;
import com.fennoza.server.firmware.FirmwareRepo;
import com.fennoza.server.firmware.FirmwareUpdateTracker;
import com.fennoza.server.licensing.Licence;
import com.fennoza.server.licensing.LicenceManager;
import com.fennoza.server.maintenance.events.SslMaintenanceScheduler;
import com.fennoza.server.metrics.Metrics;
import com.fennoza.server.metrics.MetricsManager;
import com.fennoza.server.monitoring.SupportSiteRssFeed;
import com.fennoza.server.security.FipsModuleLoader;
import com.fennoza.server.security.auth.AppSpecificPasswordService;
import com.fennoza.server.security.auth.DevicePasswordService;
import com.fennoza.server.security.auth.LoginManager;
import com.fennoza.server.security.auth.TfaService;
import com.fennoza.server.security.rule_based_access_control.AccessControlProvider;
import com.fennoza.server.security.rule_based_access_control.PrincipalManagementProvider;
import com.fennoza.server.web.AccessControlProviderFactory;
import com.fennoza.server.web.PrincipalManagementProviderFactory;
import com.fennoza.server.web.SupplierFactory;
import com.fennoza.server.webservices.commands.ArchiveInfoCommandExecutor;
import com.fennoza.server.webservices.commands.ComponentInfoCommandExecutor;
import com.fennoza.server.webservices.commands.EncoderConfigCommandExecutor;
import com.fennoza.server.webservices.commands.EncoderStatusCommandExecutor;
import com.fennoza.server.webservices.commands.RebootEncoderCommandExecutor;
import com.fennoza.server.webservices.commands.StreamInfoCommandExecutor;
import com.fennoza.server.webservices.data.DatabaseBackupManager;
import com.fennoza.server.webservices.rest.filters.FeaturesFilter;
import com.fennoza.server.webservices.rest.filters.JWTSecurityContextFilter;
import com.fennoza.server.webservices.rest.filters.NoJWTAuthProvider;
import com.fennoza.server.webservices.rest.filters.OauthSecurityContextFilter;
import com.fennoza.server.webservices.rest.filters.PermissionsCheckProvider;
import com.fennoza.server.webservices.rest.filters.RequiresPermissionProvider;
import com.fennoza.server.webservices.rest.filters.TargetedPrincipalsFilter;
import com.fennoza.server.webservices.rest.filters.TargetedRoleFilter;
import com.fennoza.server.webservices.rest.request.TargetedPrincipals;
import com.fennoza.server.webservices.rest.request.TargetedRole;
import com.fennoza.server.webservices.rest.service.AlarmActionsService;
import com.fennoza.server.webservices.rest.service.AlarmArmingService;
import com.fennoza.server.webservices.rest.service.AuthService;
import com.fennoza.server.webservices.rest.service.AuthenticationSchemeService;
import com.fennoza.server.webservices.rest.service.AutomatedPasswordResetService;
import com.fennoza.server.webservices.rest.service.EmailService;
import com.fennoza.server.webservices.rest.service.EncoderBandwidthService;
import com.fennoza.server.webservices.rest.service.EncoderSleepService;
import com.fennoza.server.webservices.rest.service.EncoderStreamsVideoSettingsService;
import com.fennoza.server.webservices.rest.service.EncryptionService;
import com.fennoza.server.webservices.rest.service.ExternalApplicationService;
import com.fennoza.server.webservices.rest.service.FirmwareService;
import com.fennoza.server.webservices.rest.service.MailTemplatesService;
import com.fennoza.server.webservices.rest.service.MessagingConfigService;
import com.fennoza.server.webservices.rest.service.NotificationsService;
import com.fennoza.server.webservices.rest.service.OauthService;
import com.fennoza.server.webservices.rest.service.OneTimeTokenService;
import com.fennoza.server.webservices.rest.service.PermissionsValidationService;
import com.fennoza.server.webservices.rest.service.PolicyValidationService;
import com.fennoza.server.webservices.rest.service.PrincipalValidationService;
import com.fennoza.server.webservices.rest.service.RemoteServerSSLClientFactory;
import com.fennoza.server.webservices.rest.service.StreamService;
import com.fennoza.server.webservices.rest.service.StrongCryptoService;
import com.fennoza.server.webservices.rest.service.UniqueIDService;
import com.fennoza.server.webservices.rest.service.impl.AlarmActionsServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.AlarmArmingServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.AuthServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.AuthenticationSchemeServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.ClusterAwareMessagingConfigServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.EmailServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.EncoderBandwidthServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.EncoderSleepServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.EncoderStreamsVideoSettingsServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.EncryptionServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.FirmwareServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.NotificationsServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.PermissionsValidationServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.PolicyValidationServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.PrincipalValidationServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.StrongCryptoServiceImpl;
import com.fennoza.server.webservices.rest.service.impl.UniqueIDServiceImpl;
import com.fennoza.utils.data.objectstore.ObjectStore;
import com.fennoza.utils.function.FunctionWithException;
import com.fennoza.utils.logger.Slf4jLoggerManager;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJaxbJsonProvider;

import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.server.Server;
import org.glassfish.hk2.api.Factory;
import org.glassfish.hk2.api.TypeLiteral;
import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.jose4j.jwt.JwtClaims;

/**
 * All registration happens in the constructor, so arguments passed as plain instances must be
 * ready when it runs. The supplier and builder arguments are called at different points: the
 * principal builders run at the top, the cluster server supplier runs inside a binder, and the
 * other suppliers are handed to SupplierFactory bindings.
 */
public class RestAPIConfig extends ResourceConfig
{
    /**
     * Rest API config
     */
    public RestAPIConfig(JWTManager jwtManager, ControlLookup lookup, LicenceManager licenceManager,
        CamsRestClient camsRestClient, UserConfigurationManager userConfigurationManager,
        MobileDeviceConfigurationManager mobileDeviceConfigurationManager,
        AppDataManager appDataManager, Supplier<LoginManager> loginManagerSupplier, Controller controller,
        BiFunction<RBACPrincipal, PrincipalManagementProvider, AccessControlProvider> accessControlProviderBuilder,
        Function<RBACPrincipal, PrincipalManagementProvider> principalManagementProviderBuilder,
        Supplier<EncoderConfigCommandExecutor> encoderConfigCommandExecutorSupplier,
        Supplier<ComponentInfoCommandExecutor> componentInfoCommandExecutorSupplier,
        Supplier<RebootEncoderCommandExecutor> rebootEncoderCommandExecutorSupplier,
        Supplier<ClusterServer> clusterServerSupplier, DatabaseBackupManager databaseBackupManager,
        NetworkServer server, Server webServer, FirmwareRepo firmwareRepo,
        FirmwareUpdateTracker firmwareUpdateTracker, PolicyManager policyManager, Clock clock,
        MetricsManager metricsManager, EncoderConfigurationRepo encoderConfigurationRepo, Metrics metrics,
        CertificateStore certificateStore, RemoteServerSSLClientFactory remoteServerSSLClientFactory,
        ScheduleActionsStoreManager scheduleActionsStoreManager,
        EncoderAlarmsStoreManager encoderAlarmsStoreManager,
        ConfigDbClientSupplier configDbClientSupplier, StreamService streamService,
        PrincipalChangeNotifier notifier, OauthService oauthService,
        ExternalApplicationService externalApplicationService, TfaService tfaService,
        AppSpecificPasswordService appSpecificPasswordService,
        DevicePasswordService devicePasswordService,
        AutomatedPasswordResetService automatedPasswordResetService,
        MailTemplatesService mailTemplatesService, WebAPISessionManager webAPISessionManager,
        OneTimeTokenService oneTimeTokenService, ObjectStore objectStore)
    {
        // Registered by class, so Jersey instantiates these itself and fills their injection
        // points from the binders registered further down in this constructor.
        register(RootResource.class);
        register(EncoderLogsResource.class);
        register(TokenResource.class);
        register(LicenceResource.class);
        register(EncryptionPackResource.class);
        register(AcmeResource.class);
        register(ThrowableExceptionMapper.class);
        register(ConfigureSslResource.class);
        register(MessagingResource.class);
        register(ServerFirmwareResource.class);
        register(ClusterResource.class);
        register(ServerResource.class);
        register(LogsResource.class);
        register(AccessLogResource.class);
        register(PermissionResource.class);
        register(RolesResource.class);
        register(UserConfigurationResource.class);
        register(JacksonJaxbJsonProvider.class);
        register(NoJWTAuthProvider.class);
        register(TargetedPrincipalsFilter.class);
        register(TargetedRoleFilter.class);
        register(PermissionsCheckProvider.class);
        register(RequiresPermissionProvider.class);
        register(ServerDatabaseResource.class);
        register(DomainImportResource.class);
        register(MetricsResource.class);
        register(UsersResource.class);
        register(UserResource.class);
        register(UserPreferenceBlobResource.class);
        register(EncodersResource.class);
        register(EncoderResource.class);
        register(GroupsResource.class);
        register(UserExtendedSettingsResource.class);
        register(EncoderViewerResource.class);
        register(EncoderPowerResource.class);
        register(EncoderSupportedArchivesResource.class);
        register(ServerSettingsResource.class);
        // MultiPartFeature lets resources accept multipart/form-data request bodies.
        register(MultiPartFeature.class);
        register(JWTSecurityContextFilter.class);
        register(OauthSecurityContextFilter.class);
        register(TMSDiskCheck.class);

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // FeatureServiceImpl is in Singleton scope, so every injection of FeaturesService
                // shares one instance. EmailServiceImpl has no scope, so HK2 creates a new one for
                // each injection.
                bind(FeatureServiceImpl.class).in(Singleton.class).to(FeaturesService.class);
                bind(EmailServiceImpl.class).to(EmailService.class);
            }
        });
        register(FeaturesFilter.class);
        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(webAPISessionManager).to(WebAPISessionManager.class);
                bind(oneTimeTokenService).to(OneTimeTokenService.class);
            }
        });

        // One provider pair for the SYSTEM principal is built here and reused below. The same acp
        // and pmp feed the bound CamsPermissions and the permission claims of the system JWT.
        PrincipalManagementProvider pmp =
            principalManagementProviderBuilder.apply(RBACPrincipal.SYSTEM);
        AccessControlProvider acp = accessControlProviderBuilder.apply(RBACPrincipal.SYSTEM, pmp);
        // The HSTS setting is read once, at construction, and captured by the restart callback
        // below. An ACME-triggered SSL restart therefore uses the startup value, not whatever the
        // database holds at that later time.
        boolean hstsHeadersEnabled =
            appDataManager.getServerSettingsDB().getHstsHeadersEnabled();
        // The ACME client is given a callback that restarts the web server's SSL through the
        // static NetworkServer instance, passing the HSTS flag captured above.
        AcmeClientServiceImpl acmeClientService =
            new AcmeClientServiceImpl(certificateStore,
                appDataManager.getServerSettingsDB(), AcmeChallengeServer.getInstance(),
                () -> NetworkServer.getInstance().restartWebServerSSL(hstsHeadersEnabled));

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(automatedPasswordResetService).to(AutomatedPasswordResetService.class);
                // Built inside configure, so a single EncoderAlarmsServiceImpl is made when the
                // binder is configured and every injection of EncoderAlarmsService shares it.
                EncoderAlarmsService encoderAlarmsService =
                    new EncoderAlarmsServiceImpl(controller,
                        appDataManager.getEncoderSettingsDAO(), licenceManager);
                bind(encoderAlarmsService).to(EncoderAlarmsService.class);
                // This is the LicenceManager that LicenceFactory receives through its injected
                // constructor.
                bind(licenceManager).to(LicenceManager.class);
                bind(firmwareRepo).to(FirmwareRepo.class);
                bind(firmwareUpdateTracker).to(FirmwareUpdateTracker.class);
                // Bound by class with no scope, so HK2 creates a FirmwareServiceImpl per injection
                // and resolves its own dependencies from the binders in this config.
                bind(FirmwareServiceImpl.class).to(FirmwareService.class);
                bind(encoderConfigurationRepo).to(EncoderConfigurationRepo.class);
                bind(scheduleActionsStoreManager).to(ScheduleActionsStoreManager.class);
                bind(encoderAlarmsStoreManager).to(EncoderAlarmsStoreManager.class);
                bind(tfaService).to(TfaService.class);
                bind(appSpecificPasswordService).to(AppSpecificPasswordService.class);
                bind(devicePasswordService).to(DevicePasswordService.class);
                // The same acmeClientService object is bound here and handed to the SSL
                // maintenance scheduler below, so resources and the scheduler work with one
                // instance.
                bind(acmeClientService).to(AcmeClientService.class);
            }
        });
        // Constructing this config starts the SSL maintenance schedule as a side effect. The
        // server settings DAO is passed both to the scheduler and to the schedule call.
        SslMaintenanceScheduler.schedule(new SslMaintenanceScheduler(
            appDataManager.getServerSettingsDB(), acmeClientService),
            appDataManager.getServerSettingsDB());

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(userConfigurationManager).to(UserConfigurationManager.class);
                bind(mobileDeviceConfigurationManager).to(MobileDeviceConfigurationManager.class);
                // Request scope means one InternalControlSession per request, shared by every
                // injection within it. The encoder factories take it through a Provider, so the
                // session is only obtained when a cache miss needs a live command.
                bindFactory(InternalControlSessionFactory.class).to(InternalControlSession.class).in(RequestScoped.class);
                bind(controller).to(Controller.class);
                // Only the supplier is captured here; the LoginManager itself comes out of
                // SupplierFactory when something injects it.
                bindFactory(new SupplierFactory<>(loginManagerSupplier)).to(LoginManager.class);
                bind(databaseBackupManager).to(DatabaseBackupManager.class);
                bind(server).to(NetworkServer.class);
                bind(webServer).to(Server.class);
                // The feed has no scope, so each injection gets a fresh SupportSiteRssFeed.
                // SupportSiteRssFeedFactory closes each feed when it is disposed.
                bindFactory(SupportSiteRssFeedFactory.class).to(SupportSiteRssFeed.class);
                bind(certificateStore).to(CertificateStore.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(jwtManager).to(JWTManager.class);
                bind(policyManager).to(PolicyManager.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(metricsManager).to(MetricsManager.class);
                bind(metrics).to(Metrics.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // These four factories are unscoped, so each injection point asking for
                // capabilities, settings, profiles or component info triggers its own lookup for
                // the request's targeted encoder.
                bindFactory(EncoderCapabilitiesBuilder.class).to(EncoderCapabilities.class);
                bindFactory(EncoderSettingsBuilder.class).to(EncoderSettings.class);
                // The TypeLiteral keeps the generic parameters. Only injection points declaring
                // exactly FunctionWithException<Set<String>, List<ConnectionProfile>,
                // WebApplicationException> receive this function.
                bindFactory(EncoderProfilesLookup.class)
                    .to(new TypeLiteral<FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException>>()
                    {
                    });
                bindFactory(ComponentInfoBuilder.class).to(ComponentInfo.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // A Licence is resolved per injection from the targeted encoder. A request with no
                // encoder target, or with no licence assignment, fails with 404.
                bindFactory(LicenceFactory.class).to(Licence.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // The injected claims are whatever object JwtClaimsFactory finds in the request
                // property. This binding itself does not require that a token was presented.
                bindFactory(JwtClaimsFactory.class).to(JwtClaims.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // Request scope gives each request its own TargetedPrincipals. proxy(true) injects
                // a proxy, so objects created outside a request, such as registered filters, reach
                // the instance of the request being served.
                bindFactory(TargetedPrincipalsFactory.class).to(TargetedPrincipals.class).proxy(true)
                    .in(RequestScoped.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // Same pattern as TargetedPrincipals: one TargetedRole per request, reached
                // through a proxy.
                bindFactory(TargetedRoleFactory.class).to(TargetedRole.class).proxy(true).in(RequestScoped.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(lookup).to(ControlLookup.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // Each validation service is constructed here with the server settings DAO and
                // bound as one instance that all requests share.
                bind(new PrincipalValidationServiceImpl(appDataManager.getServerSettingsDB()))
                    .to(PrincipalValidationService.class);
                bind(new PolicyValidationServiceImpl(appDataManager.getServerSettingsDB()))
                    .to(PolicyValidationService.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(new PermissionsValidationServiceImpl(appDataManager.getServerSettingsDB()))
                    .to(PermissionsValidationService.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(new UniqueIDServiceImpl()).to(UniqueIDService.class);
            }
        });

        register(new ServiceBinder(NotificationsService.class, NotificationsServiceImpl.class));

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // The stream, archive and status executors are bound by class to their own type,
                // so HK2 creates them per injection. The other three come from the caller's
                // suppliers through SupplierFactory.
                bind(StreamInfoCommandExecutor.class).to(StreamInfoCommandExecutor.class);
                bindFactory(new SupplierFactory<>(encoderConfigCommandExecutorSupplier))
                    .to(EncoderConfigCommandExecutor.class);
                bind(ArchiveInfoCommandExecutor.class).to(ArchiveInfoCommandExecutor.class);
                bindFactory(new SupplierFactory<>(rebootEncoderCommandExecutorSupplier))
                    .to(RebootEncoderCommandExecutor.class);
                bind(EncoderStatusCommandExecutor.class).to(EncoderStatusCommandExecutor.class);
                bindFactory(new SupplierFactory<>(componentInfoCommandExecutorSupplier))
                    .to(ComponentInfoCommandExecutor.class);
            }
        });
        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // The supplier is invoked immediately, so this binds a single CamsPermissions
                // built from the SYSTEM acp and pmp. It is a different instance from the one
                // created later for the system JWT.
                bind(((Supplier<CamsPermissions>) () -> new CamsPermissions(acp, pmp)).get()).to(CamsPermissions.class);
                // AccessControlProviderFactory takes a Function of the request's principal, so the
                // builder is given that principal's own PrincipalManagementProvider. PMP_BUILDER
                // below is bound the same way.
                bind((Function<RBACPrincipal, AccessControlProvider>) principal ->
                    accessControlProviderBuilder.apply(principal, principalManagementProviderBuilder.apply(principal)))
                    .named("ACP_BUILDER").to(Function.class);
                // Injection points asking for @Named("SYSTEM") get a provider built for the SYSTEM
                // principal. Unnamed AccessControlProvider injections use
                // AccessControlProviderFactory on the next line instead.
                bindFactory(
                    new SupplierFactory<AccessControlProvider>(
                        () -> accessControlProviderBuilder.apply(RBACPrincipal.SYSTEM,
                            principalManagementProviderBuilder.apply(RBACPrincipal.SYSTEM))))
                    .named("SYSTEM").to(AccessControlProvider.class);
                bindFactory(AccessControlProviderFactory.class).to(AccessControlProvider.class);
                bind(principalManagementProviderBuilder).named("PMP_BUILDER").to(Function.class);
                // The PrincipalManagementProvider bindings mirror the access-control ones: a
                // builder named PMP_BUILDER, a SYSTEM-named provider, and an unnamed one from
                // PrincipalManagementProviderFactory.
                bindFactory(
                    new SupplierFactory<PrincipalManagementProvider>(
                        () -> principalManagementProviderBuilder.apply(RBACPrincipal.SYSTEM)))
                    .named("SYSTEM").to(PrincipalManagementProvider.class);
                bindFactory(PrincipalManagementProviderFactory.class).to(PrincipalManagementProvider.class);
                // The cluster server supplier is called while this binder is configured, so the
                // ClusterServer present at that moment is the one bound. The messaging config
                // service further down receives the supplier itself instead.
                bind(clusterServerSupplier.get()).to(ClusterServer.class);
                bind(StreamLookup.instance()).to(StreamLookup.class);
                // This anonymous factory always returns the caller's instance, and its dispose
                // does nothing, so disposal by the container leaves the shared SSL client factory
                // untouched.
                bindFactory(new Factory<RemoteServerSSLClientFactory>()
                {
                    @Override
                    public RemoteServerSSLClientFactory provide()
                    {
                        return remoteServerSSLClientFactory;
                    }

                    @Override
                    public void dispose(RemoteServerSSLClientFactory remoteServerSSLClientFactory)
                    {
                    }
                }).to(RemoteServerSSLClientFactory.class);
                bind(StrongCryptoServiceImpl.class).to(StrongCryptoService.class).in(Singleton.class);
                bind(AuthenticationSchemeServiceImpl.class).to(AuthenticationSchemeService.class).in(Singleton.class);
                // Both flags are computed once, when the binder is configured, and bound as fixed
                // boolean values. FIPS_ENFORCED below differs: its database read sits inside a
                // supplier.
                bind(FipsModuleLoader.isFipsBuild()).to(Boolean.TYPE).named("FIPS_SUPPORTED");
                bind(EVBasicCryptoModule.checkAES256Capable()).to(Boolean.TYPE).named("AES_256_CAPABLE");
                // If reading the FIPS enforcement setting throws SQLException, the failure is
                // logged as a warning and rethrown as a 500 error with code "exception".
                bindFactory(new SupplierFactory<>(() ->
                {
                    try
                    {
                        return appDataManager.getServerSettingsDB().getFipsEnforce();
                    }
                    catch (SQLException e)
                    {
                        Slf4jLoggerManager.getSystemLogger().warn("Failed to get FIPS setting from database.", e);

                        throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
                    }
                })).to(Boolean.TYPE).named("FIPS_ENFORCED");
                // Handled the same way as FIPS_ENFORCED. The TypeLiteral is needed because a plain
                // Set.class binding would lose the String parameter and would not match
                // Set<String> injection points.
                bindFactory(new SupplierFactory<>(() -> {
                    try {
                        return appDataManager.getServerSettingsDB().getExcludedCryptoAlgorithms();
                    } catch (SQLException e) {
                        Slf4jLoggerManager.getSystemLogger().warn("Failed to get excluded crypto setting from database.", e);

                        throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "exception");
                    }
                })).to(new TypeLiteral<Set<String>>(){}).named("EXCLUDED_CRYPTO_ALGORITHMS");

            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // Most DAOs are fetched from the AppDataManager once, here, and bound as fixed
                // instances. EncryptionKeysDAO is the exception.
                bind(appDataManager.getEncoderSettingsDAO()).to(EncoderSettingsDAO.class);
                bind(appDataManager.getPendingFirmwareUpdatesDAO()).to(PendingFirmwareUpdatesDAO.class);
                bind(appDataManager.getScramPasswordDAO()).to(ScramPasswordDAO.class);
                bind(appDataManager.getPasswordDB()).to(PasswordDAO.class);
                bind(appDataManager.getTmsStatusDAO()).to(TmsStatusDAO.class);
                // This factory calls getEncryptionKeysDB() on every injection instead of capturing
                // the result at configure time, so each injection gets what AppDataManager returns
                // at that moment. Its dispose does nothing.
                bindFactory(new Factory<EncryptionKeysDAO>()
                {
                    @Override
                    public EncryptionKeysDAO provide()
                    {
                        return appDataManager.getEncryptionKeysDB();
                    }

                    @Override
                    public void dispose(EncryptionKeysDAO controlSession)
                    {
                    }
                }).to(EncryptionKeysDAO.class);
                bind(appDataManager.getClusterNodeDAO()).to(ClusterNodeDAO.class);
                bind(appDataManager.getDeepSleepController()).to(DeepSleepController.class);
                bind(appDataManager.getStreamDAO()).to(StreamDAO.class);
                bind(appDataManager).to(AppDataManager.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(camsRestClient).to(CamsRestClient.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(appDataManager.getUserSettingsDB()).to(UserSettingsDAO.class);
                bind(appDataManager.getUserPreferencesBlobDAO()).to(UserPreferenceBlobDAO.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(appDataManager.getAccessLogDB()).to(AccessLogDAO.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(appDataManager.getServerSettingsDB()).to(ServerSettingDAO.class);
                bind(appDataManager.getEncoderEventsDB()).to(EncoderEventsDAO.class);
                // LicenceResourceHelper is created here and bound as one shared instance.
                bind(new LicenceResourceHelper()).to(LicenceResourceHelper.class);
            }
        });

        // A second CamsPermissions over the same SYSTEM providers builds the claims for a JWT
        // issued in the SYSTEM principal's name. The token is created once, at construction, and
        // passed with the ConfigDb client to UserAppSettingsServiceImpl.
        CamsPermissions camsPermissions = new CamsPermissions(acp, pmp);
        String adminJWT = jwtManager.createJWTFromClaims(
            camsPermissions.createCamsPermissions(RBACPrincipal.SYSTEM),
            RBACPrincipal.SYSTEM.getName(), 5.256E7F);

        // This client is built from the configdb_url_prefix property for the UserAppSettings type.
        // It is separate from the ConfigDbClientSupplier bound further down.
        ConfigDbClient configDbClient = new ConfigDbClient(
            Configuration.getProperty("configdb_url_prefix"), UserAppSettings.class);

        UserAppSettingsService userAppSettingsService = new UserAppSettingsServiceImpl(configDbClient, adminJWT);

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(mailTemplatesService).to(MailTemplatesService.class);
                bind(appDataManager.getAccessLogDB()).to(AccessLogDAO.class);
                // One DatabaseArchiveStatus and one CamsArchiveDao are created here and shared by
                // every injection, while DatabaseArchiveServiceImpl is created per injection.
                bind(new DatabaseArchiveStatus()).to(DatabaseArchiveStatus.class);
                bind(DatabaseArchiveServiceImpl.class).to(DatabaseArchiveService.class);
                bind(new CamsArchiveDao()).to(CamsArchiveDao.class);
                bind(clock).to(Clock.class);
                bind(userAppSettingsService).to(UserAppSettingsService.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(AlarmActionsServiceImpl.class).to(AlarmActionsService.class);
                bind(EncoderSleepServiceImpl.class).to(EncoderSleepService.class);
                bind(streamService).to(StreamService.class);
                bind(notifier).to(PrincipalChangeNotifier.class);
                bind(EncoderBandwidthServiceImpl.class).to(EncoderBandwidthService.class);
                bind(EncoderStreamsVideoSettingsServiceImpl.class).to(EncoderStreamsVideoSettingsService.class);
            }
        });

        register(JacksonObjectMapperProvider.class);
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                // Each injection of TMSDiskCheck gets a new check built with the Metrics passed to
                // this constructor.
                bindFactory(new TMSDiskCheckFactory(metrics)).to(TMSDiskCheck.class);
            }
        });
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bindFactory(JacksonObjectMapperFactory.class).to(ObjectMapper.class);
            }
        });
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(oauthService).to(OauthService.class);
                bind(externalApplicationService).to(ExternalApplicationService.class);
            }
        });
        // Only GET responses without an entity tag get Cache-Control set to "no-cache, no-store,
        // must-revalidate". A GET that sets an ETag keeps its own caching, and other methods are
        // left alone. The header is added rather than replaced, so a Cache-Control already set by
        // a resource ends up alongside this one.
        register((ContainerResponseFilter) (request, response) -> {
            if (request.getMethod().equals("GET")) {
                if (response.getEntityTag() == null) {
                    response.getHeaders().add("Cache-Control", "no-cache, no-store, must-revalidate");
                }
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // The caller's ConfigDbClientSupplier is bound for injection. The user-app
                // settings service above does not use it; it has its own ConfigDbClient.
                bind(configDbClientSupplier).to(ConfigDbClientSupplier.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                // The messaging config service is built once with the cluster server supplier, the
                // server settings DAO and the CAMS client, and every injection shares it.
                bind(new ClusterAwareMessagingConfigServiceImpl(clusterServerSupplier,
                    appDataManager.getServerSettingsDB(), camsRestClient)).to(MessagingConfigService.class);
            }
        });

        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(EncryptionServiceImpl.class).to(EncryptionService.class);
            }
        });
        register(new AbstractBinder()
        {
            @Override
            protected void configure()
            {
                bind(AuthServiceImpl.class).to(AuthService.class);
            }
        });
        register(AuthResource.class);
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(AlarmArmingServiceImpl.class).to(AlarmArmingService.class);
            }
        });
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(objectStore).to(ObjectStore.class);
            }
        });
    }

    /**
     * Supplies the JWT claims that an earlier step stored on the current request under the
     * property "jwt_claims". If nothing stored that property, the result is null.
     */
    @SuppressWarnings("unused")
    static class JwtClaimsFactory implements Factory<JwtClaims>
    {
        private final ContainerRequestContext context;

        @Inject
        public JwtClaimsFactory(ContainerRequestContext context)
        {
            this.context = context;
        }

        @Override
        public JwtClaims provide()
        {
            // A property value of any other type fails this cast with ClassCastException when the
            // claims are injected.
            return (JwtClaims) context.getProperty("jwt_claims");
        }

        @Override
        public void dispose(JwtClaims claims)
        {
        }
    }

    /**
     * Resolves the licence assigned to the encoder the request targets. A missing encoder target
     * and an encoder with no assignment both end in 404 licence_not_found, so callers cannot tell
     * the two cases apart.
     */
    @SuppressWarnings("unused")
    static class LicenceFactory implements Factory<Licence>
    {
        private final LicenceManager licence_manager;
        private final TargetedPrincipals targets;

        @Inject
        public LicenceFactory(LicenceManager licence_manager, TargetedPrincipals targets)
        {
            super();
            this.licence_manager = licence_manager;
            this.targets = targets;
        }

        @Override
        public Licence provide()
        {
            Licence licence;
            RBACPrincipal principal;

            // The assignments in this condition run left to right and stop at the first null, so
            // getAssignmentByName is only called when there is an encoder target.
            if ((principal = targets.get(TargetedPrincipals.TargetType.ENCODER)) != null &&
                (licence = licence_manager.getAssignmentByName(principal.getName())) != null)
            {
                return licence;
            }

            throw RestErrorException.build(Response.Status.NOT_FOUND, "licence_not_found");
        }

        @Override
        public void dispose(Licence licence)
        {
        }
    }

    /**
     * Supplies ComponentInfo for the targeted encoder. It uses the Controller's cached copy by
     * UUID if there is one, and otherwise sends a live command by encoder name over the request's
     * control session.
     */
    @SuppressWarnings("unused")
    static class ComponentInfoBuilder implements Factory<ComponentInfo>
    {
        private final EncoderConfigCommandExecutor m_ce;
        private final TargetedPrincipals m_targets;
        private final Controller m_controller;
        private final Provider<InternalControlSession> m_sessionFactory;

        public ComponentInfoBuilder(@Context EncoderConfigCommandExecutor ce,
            @Context TargetedPrincipals targets, @Context Controller controller,
            @Context Provider<InternalControlSession> sessionFactory)
        {
            m_ce = ce;
            m_targets = targets;
            m_controller = controller;
            m_sessionFactory = sessionFactory;
        }

        @Override
        public ComponentInfo provide()
        {
            RBACPrincipal principal;
            if ((principal = m_targets.get(TargetedPrincipals.TargetType.ENCODER)) != null)
            {
                return m_controller.getCachedComponentInfo(principal.getUuid())
                    .orElseGet(() ->
                    {
                        try
                        {
                            // An empty Optional from the executor also becomes 404 not_found,
                            // matching the mapped command failures below.
                            return m_ce.getComponentInfo(m_sessionFactory.get(), principal.getName())
                                .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "not_found"));
                        } catch (TVICommandException e)
                        {
                            // No response (BAD_GATEWAY) or "unknown_route" from the encoder means it cannot
                            // answer, so these map to 404 "not_found". Any other command failure
                            // propagates unchanged.
                            if (e.getResponse().getStatus() == Response.Status.BAD_GATEWAY.getStatusCode()
                                || e.getMessage().equals("unknown_route"))
                            {
                                throw RestErrorException.build(Response.Status.NOT_FOUND, "not_found");
                            }
                            else
                            {
                                throw e;
                            }
                        }
                    });
            }
            // Reached only when the request has no encoder target. An unreachable or silent
            // encoder gives 404 instead, so 400 encoder_not_found here always means the target is
            // missing.
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "encoder_not_found");
        }

        @Override
        public void dispose(ComponentInfo componentInfo)
        {
        }
    }

    /**
     * Derives EncoderCapabilities from the targeted encoder's ComponentInfo through
     * EncoderCapabilitiesFactory. No target, an unreachable encoder, or an empty build result all
     * leave the Optional empty and give 404 not_found. Any exception during lookup or build gives
     * 500 server_exception.
     */
    @SuppressWarnings("unused")
    static class EncoderCapabilitiesBuilder implements Factory<EncoderCapabilities>
    {
        private final ComponentInfoCommandExecutor m_ce;
        private final TargetedPrincipals m_targets;
        private final Provider<InternalControlSession> m_sessionFactory;
        private Controller m_controller;

        public EncoderCapabilitiesBuilder(@Context ComponentInfoCommandExecutor ce,
            @Context TargetedPrincipals targets, @Context Controller controller,
            @Context Provider<InternalControlSession> sessionFactory)
        {
            m_ce = ce;
            m_targets = targets;
            m_controller = controller;
            m_sessionFactory = sessionFactory;
        }

        @Override
        public EncoderCapabilities provide()
        {
            // Starts empty so that a null ComponentInfo skips the build step and falls through to
            // the 404 below.
            Optional<EncoderCapabilities> capabilities = Optional.empty();
            try
            {
                ComponentInfo componentInfo;
                if ((componentInfo = getComponentInfo()) != null)
                {
                    capabilities = EncoderCapabilitiesFactory.build(componentInfo);
                }
            }
            catch (Exception e)
            {
                // This catch also receives the TVICommandExceptions that getComponentInfo
                // rethrows. A command failure other than no response or unknown_route therefore
                // reaches the client as 500 server_exception, not with its own status.
                Slf4jLoggerManager.getSystemLogger().warn("Failed to get encoder capabilities.", e);

                throw RestErrorException.build(Response.Status.INTERNAL_SERVER_ERROR, "server_exception", e);
            }

            return capabilities
                .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "not_found"));
        }

        @Override
        public void dispose(EncoderCapabilities encoderCapabilities)
        {
        }

        /**
         * Returns null instead of throwing when there is no encoder target, or when the encoder
         * answers with no response (BAD_GATEWAY) or "unknown_route". Other command failures are rethrown.
         */
        private ComponentInfo getComponentInfo()
        {
            ComponentInfo componentInfo = null;

            RBACPrincipal principal;
            if ((principal = m_targets.get(TargetedPrincipals.TargetType.ENCODER)) != null)
            {

                // orElseGet may return null here, because the supplier below returns null for an
                // unreachable encoder; that null is what makes provide() answer 404.
                componentInfo = m_controller.getCachedComponentInfo(principal.getUuid())
                    .orElseGet(() ->
                    {
                        try
                        {
                            return m_ce.getComponentInfo(m_sessionFactory.get(), principal.getName());
                        } catch (TVICommandException e)
                        {
                            if (e.getResponse().getStatus() == Response.Status.BAD_GATEWAY.getStatusCode()
                                || e.getMessage().equals("unknown_route"))
                            {
                                return null;
                            }
                            else
                            {
                                throw e;
                            }
                        }
                    });
            }

            return componentInfo;
        }
    }

    /**
     * Supplies a function rather than a value, so a resource can ask for connection profiles by
     * name after injection. The function serves what it can from the Controller's cached profiles
     * and fetches only the missing names from the encoder in one comma-separated request.
     */
    @SuppressWarnings("unused")
    static class EncoderProfilesLookup
        implements Factory<FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException>>
    {
        private final EncoderConfigCommandExecutor m_ce;
        private final TargetedPrincipals m_targets;
        private final Controller m_controller;
        private final Provider<InternalControlSession> m_sessionFactory;

        public EncoderProfilesLookup(@Context EncoderConfigCommandExecutor ce,
            @Context TargetedPrincipals targets, @Context Controller controller,
            @Context Provider<InternalControlSession> sessionFactory)
        {
            m_ce = ce;
            m_targets = targets;
            m_controller = controller;
            m_sessionFactory = sessionFactory;
        }

        @Override
        public FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> provide()
        {
            // Example: asked for {a, b} with only a cached, retVal is [a] and the set becomes {b}.
            // The encoder is then asked for "b", and the result is [a] followed by the fetched
            // profiles.
            return profileNames ->
            {
                RBACPrincipal principal;
                if ((principal = m_targets.get(TargetedPrincipals.TargetType.ENCODER)) != null)
                {
                    // The cached profiles are filtered down to the requested names. With no cache
                    // entry for the UUID the list is empty, so every requested name is fetched.
                    List<ConnectionProfile> retVal = m_controller.getCachedEncoderProfiles(principal.getUuid())
                        .map(profiles -> profiles.stream()
                            .filter(p -> profileNames.contains(p.name))
                            .collect(Collectors.toList()))
                        .orElseGet(Collections::emptyList);

                    Set<String> cachedProfiles = retVal.stream().map(cp -> cp.name).collect(Collectors.toSet());

                    // An empty request set passes this check at once and returns an empty list
                    // without contacting the encoder.
                    if (cachedProfiles.containsAll(profileNames))
                    {
                        return retVal;
                    }

                    // The removeAll below changes the caller's own set, leaving only the names
                    // that were not cached. A set that does not allow removal throws
                    // UnsupportedOperationException, which the TVICommandException handler does
                    // not catch.
                    try
                    {
                        // only request the profiles that are not cached
                        profileNames.removeAll(cachedProfiles);
                        List<ConnectionProfile> fetched = m_ce.getEncoderProfile(m_sessionFactory.get(), principal.getName(),
                                StringUtils.join(profileNames, ","))
                            .map(Profiles::getProfiles)
                            .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "not_found"));
                        // The result lists the cached profiles first, followed by the fetched
                        // ones.
                        List<ConnectionProfile> result = new ArrayList<>(retVal);
                        result.addAll(fetched);
                        return result;
                    }
                    catch (TVICommandException e)
                    {
                        // Same mapping as the other encoder lookups: no response (BAD_GATEWAY) or "unknown_route"
                        // becomes 404, and other failures propagate.
                        if (e.getResponse().getStatus() == Response.Status.BAD_GATEWAY.getStatusCode()
                            || e.getMessage().equals("unknown_route"))
                        {
                            throw RestErrorException.build(Response.Status.NOT_FOUND, "not_found");
                        }
                        else
                        {
                            throw e;
                        }
                    }
                }

                throw RestErrorException.build(Response.Status.BAD_REQUEST, "encoder_not_found");
            };
        }

        @Override
        public void dispose(FunctionWithException<Set<String>, List<ConnectionProfile>, WebApplicationException> builder)
        {
        }
    }

    /**
     * Works like ComponentInfoBuilder but for EncoderSettings. It tries the cached settings by
     * UUID first, then a live getEncoderSettings call by name. Outcomes are the same: 404 for an
     * empty reply or an unreachable encoder, and 400 when there is no encoder target.
     */
    @SuppressWarnings("unused")
    static class EncoderSettingsBuilder implements Factory<EncoderSettings>
    {
        private final EncoderConfigCommandExecutor m_ce;
        private final TargetedPrincipals m_targets;
        private final Controller m_controller;
        private final Provider<InternalControlSession> m_sessionFactory;

        public EncoderSettingsBuilder(@Context EncoderConfigCommandExecutor ce,
            @Context TargetedPrincipals targets, @Context Controller controller,
            @Context Provider<InternalControlSession> sessionFactory)
        {
            m_ce = ce;
            m_targets = targets;
            m_controller = controller;
            m_sessionFactory = sessionFactory;
        }

        @Override
        public EncoderSettings provide()
        {
            RBACPrincipal principal;
            if ((principal = m_targets.get(TargetedPrincipals.TargetType.ENCODER)) != null)
            {
                return m_controller.getCachedEncoderSettings(principal.getUuid())
                    .orElseGet(() ->
                    {
                        try
                        {
                            // An empty Optional from the executor becomes 404 not_found, the same
                            // as a BAD_GATEWAY or unknown_route failure.
                            return m_ce.getEncoderSettings(m_sessionFactory.get(), principal.getName())
                                .orElseThrow(() -> RestErrorException.build(Response.Status.NOT_FOUND, "not_found"));
                        } catch (TVICommandException e)
                        {
                            if (e.getResponse().getStatus() == Response.Status.BAD_GATEWAY.getStatusCode()
                                || e.getMessage().equals("unknown_route"))
                            {
                                throw RestErrorException.build(Response.Status.NOT_FOUND, "not_found");
                            }
                            else
                            {
                                throw e;
                            }
                        }
                    });
            }
            throw RestErrorException.build(Response.Status.BAD_REQUEST, "encoder_not_found");
        }

        @Override
        public void dispose(EncoderSettings encoderSettings)
        {
        }
    }

    /**
     * Creates an empty TargetedPrincipals. The request scope and proxy on its binding are what tie
     * one instance to one request.
     */
    static class TargetedPrincipalsFactory implements Factory<TargetedPrincipals>
    {
        @Override
        public TargetedPrincipals provide()
        {
            return new TargetedPrincipals();
        }

        @Override
        public void dispose(TargetedPrincipals principals)
        {
        }
    }

    static class TargetedRoleFactory implements Factory<TargetedRole>
    {
        @Override
        public TargetedRole provide()
        {
            return new TargetedRole();
        }

        @Override
        public void dispose(TargetedRole role)
        {
        }
    }

    /**
     * Keeps the Metrics given at construction and passes it to each TMSDiskCheck it creates. Its
     * dispose does nothing.
     */
    static class TMSDiskCheckFactory implements Factory<TMSDiskCheck>
    {
        private Metrics metrics;

        public TMSDiskCheckFactory(Metrics metrics)
        {
            this.metrics = metrics;
        }

        @Override
        public TMSDiskCheck provide()
        {
            return new TMSDiskCheck(metrics);
        }

        public void dispose(TMSDiskCheck check)
        {
        }
    }

    static class SupportSiteRssFeedFactory implements Factory<SupportSiteRssFeed>
    {

        @Override
        public SupportSiteRssFeed provide()
        {
            return new SupportSiteRssFeed();
        }

        @Override
        public void dispose(SupportSiteRssFeed supportSiteRssFeed)
        {
            // Each feed is closed when HK2 disposes of it. Among the nested factory classes, this
            // is the only dispose that does any work.
            supportSiteRssFeed.close();
        }
    }
}

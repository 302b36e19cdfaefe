package com.smartadserver.android.library.components.remotelogger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.logging.ErrorLogItem;
import app.logging.LogNode;
import app.logging.MeasureNode;
import app.logging.VastErrorNode;

import com.smartadserver.android.library.components.remotelogger.node.SASLogMediaNode;
import com.smartadserver.android.library.coresdkdisplay.components.remotelogger.SCSRemoteConfigurationErrorRemoteLogger;
import com.smartadserver.android.library.coresdkdisplay.components.remotelogger.SCSRemoteLog;
import com.smartadserver.android.library.coresdkdisplay.components.remotelogger.node.SCSLogOpenMeasurementNode;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASFormatType;
import com.smartadserver.android.library.model.SASNativeAdElement;

import auction.AuctionInfo;

import admodel.AdRequest;
import admodel.AdResponse;
import admodel.MediationInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rtblog.NetworkInfoItem;

import environment.SdkEnvironment;

import loggers.AdEventListener;
import loggers.RemoteLoggable;

/**
 * Remote Logger for ad calls, that logs all necessary ad-related center of interest points
 */
public class AdRemoteLogger implements SCSRemoteConfigurationErrorRemoteLogger, AdEventListener, RemoteLoggable {

	/**
	 * RTB flag indicating if the current remote logger relies on an RTB ad call.
	 */
	private boolean isRtb;

	/**
	 * Start date of the ad call.
	 * Used to compute the ad call response time
	 */
	@Nullable
	private Date adCallStartDate;


	/**
	 * Start date of the media load
	 * Used to compute duration of media loading
	 */
	@Nullable
	private Date mediaLoadStartDate;

	/**
	 * Display date of the ad call.
	 * Used to compute duration between ad shown and ad clicked
	 */
	@Nullable
	private Date adShownDate;

	/**
	 * Ad request used for ad call, memoized
	 */
	@Nullable
	private AdRequest adRequest;

	/**
	 * Format type of the ad call, memoized
	 */
	@Nullable
	private SASFormatType formatType;

	/**
	 * Ad unit IDs of the ad call
	 */
	@NonNull
	private String adUnitName = "";

	/**
	 * Ad unit path of the ad call. It stays empty until startAdCall sets it, and only the JSON
	 * parsing error log sends it.
	 */
	@NonNull
	private String adUnitPath = "";

	/**
	 * Flag indicating if the ad call is done in test mode or not
	 */
	private boolean isTestMode = false;

	public AdRemoteLogger() {
		// Defaults to a non-RTB logger with no memoized request.
		this(false, null);
	}

	public AdRemoteLogger(boolean isRtb) {
		this(isRtb, null);
	}


	public AdRemoteLogger(boolean isRtb, @Nullable AdRequest adRequest) {
		this.isRtb = isRtb;
		this.adRequest = adRequest;
	}

	/**
	 * Utility method to compute a {@link SASRemoteLogger.ChannelType} from a (nullable) {@link AdResponse}
	 *
	 * @param adResponse AdResponse to get ChannelType information
	 * @return appropriate ChannelType for adResponse, falling back to {@code SASRemoteLogger.ChannelType.UNKNOWN}
	 */
	private SASRemoteLogger.ChannelType getChannelType(@Nullable AdResponse adResponse) {
		SASRemoteLogger.ChannelType channelType = SASRemoteLogger.ChannelType.UNKNOWN;

		// An RTB logger reports RTB for any non-null response, ahead of mediation info and the
		// extras check. A null response always yields UNKNOWN.
		if (isRtb && adResponse != null) {
			channelType = SASRemoteLogger.ChannelType.RTB;
		} else if (adResponse != null && adResponse.getMediationInfo() != null) {
			channelType = SASRemoteLogger.ChannelType.MEDIATION;
		} else if (adResponse != null) {
			channelType = SASRemoteLogger.ChannelType.DIRECT;
			// Check if is a RTB Ad.
            if (adResponse.getExtras() != null && adResponse.getExtras().get("rtb") != null) {
            	channelType = SASRemoteLogger.ChannelType.RTB;
            }
		}

		return channelType;
	}

	@Override
	public void logVastError(@NonNull String vastErrorMessage, @NonNull String vastErrorUrl, int trackingErrorCode,
			int averageBitrate, @Nullable String mediaUrl, @Nullable Map<String, Object> macroValues) {
		VastErrorNode vastErrorNode = new VastErrorNode(vastErrorUrl,mediaUrl,trackingErrorCode, averageBitrate, macroValues);
		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(vastErrorNode);

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a(vastErrorMessage, SCSRemoteLog.LogLevel.ERROR, "vast_error",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		// A null result leaves this event unreported, and the method returns without throwing. The
		// same pattern is used by every log method below.
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType, null,
					SASRemoteLogger.ChannelType.UNKNOWN, isRtb, isTestMode);
		}
	}
	/**
	 * Log a remote log indicating that an invalid site ID has been found
	 */
	@Override
	public void b() {
		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Wrong / Missing SiteID", SCSRemoteLog.LogLevel.ERROR, "remote_configuration_error",
				SdkEnvironment.getInstance().getEnvironment(), null);
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType, null,
					SASRemoteLogger.ChannelType.UNKNOWN, isRtb, isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that an error occurred with Open Measurement SDK communication
	 *
	 * @param exception          Exception raised by OMID computing.
	 * @param omidVendorKey      vendor key (partner name)
	 * @param omidValidationUrl  url to validate
	 * @param implementationType implementation type of validation script
	 */
	@Override
	public void logOpenMeasurementError(@Nullable Exception exception, @Nullable String omidVendorKey,
			@Nullable String omidValidationUrl, @NonNull SCSLogOpenMeasurementNode.ImplementationType implementationType) {
		// A null exception or a null message both fall back to the fixed text, so the error item
		// never gets a null message.
		String errorMessage = (exception != null && (exception.getMessage() != null) ? exception.getMessage() : "Error not defined.");

		ErrorLogItem errorLogItem = new ErrorLogItem(errorMessage, null, null, null);
		SCSLogOpenMeasurementNode scsLogOpenMeasurementNode = new SCSLogOpenMeasurementNode(omidVendorKey, omidValidationUrl, implementationType);

		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(errorLogItem);
		logNodeList.add(scsLogOpenMeasurementNode);

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Open Measurement API Error", SCSRemoteLog.LogLevel.ERROR, "om_api_error",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);

		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType, null,
					SASRemoteLogger.ChannelType.UNKNOWN, isRtb, isTestMode);
		}

	}

	/**
	 * Log a remote log indicating the Open Measurement SDK partner name
	 *
	 * @param omidVendorKey vendor key (partner name)
	 * @param omSdkVersion version of OmidSDK used for validation
	 * @param implementationType implementation type of validation script
	 */
	@Override
	public void logOmidInfo(@Nullable String omidVendorKey, @Nullable String omSdkVersion, @NonNull SCSLogOpenMeasurementNode.ImplementationType implementationType) {
		SCSLogOpenMeasurementNode scsOpenMeasurementNode = new SCSLogOpenMeasurementNode(omidVendorKey, omSdkVersion, implementationType);
		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(scsOpenMeasurementNode);

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Open Measurement ID info", SCSRemoteLog.LogLevel.DEBUG,"omid_info",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);

		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType, null,
					SASRemoteLogger.ChannelType.UNKNOWN, isRtb, isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that an error occurred while building additional parameters. Can contain a type indicating which group of data failed.
	 *
	 * @param additionalParametersErrorType type of the invalid additional parameters, if known
	 */
	@Override
	public void e(@Nullable AdCallAdditionalParametersType additionalParametersErrorType) {
		String errorMessage = "Invalid additional parameters";

		if (additionalParametersErrorType != null) {
			// The type's toString is appended after a space. A null type leaves the bare message.
			errorMessage += " " + additionalParametersErrorType;
		}

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a(errorMessage, SCSRemoteLog.LogLevel.ERROR, "remote_configuration_error",
				SdkEnvironment.getInstance().getEnvironment(), null);
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType, null,
					SASRemoteLogger.ChannelType.UNKNOWN, isRtb, isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that the ad call has completed successfully, with the given ad response characteristics
	 *
	 * @param adResponse   AdResponse corresponding to the ad call.
	 * @param responseSize size of the ad response characteristics
	 * @param channelType  channel type of the call
	 */
	public void logAdCallResponse(@Nullable AdResponse adResponse, long responseSize, @NonNull SASRemoteLogger.ChannelType channelType) {
		// Without a prior startAdCall there is no start time, so no response time can be measured
		// and nothing is logged.
		if (adCallStartDate == null) {
			return;
		}

		// Base log measure node with response time
		long responseTime = new Date().getTime() - adCallStartDate.getTime();

		HashMap<String, Object> logMeasureNdeNodeMap = new HashMap<>();
		logMeasureNdeNodeMap.put("response_time", responseTime);

		// -1 means the size is unknown, and the key is then left out rather than sent as -1.
		if (responseSize != -1) {
			logMeasureNdeNodeMap.put("response_size", responseSize);
		}
		MeasureNode logMeasureNode = new MeasureNode(logMeasureNdeNodeMap);
		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(logMeasureNode);

		// Network info is added only for RTB loggers and only when the response carries auction
		// info.
		if (isRtb && (adResponse != null)) {
			AuctionInfo auctionInfo = adResponse.getAuctionInfo();
			if (auctionInfo != null) {
				logNodeList.add(new NetworkInfoItem(auctionInfo.getNetworkName(), auctionInfo.getNetworkId()));
			}
		}

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad call response", SCSRemoteLog.LogLevel.INFO,"ad_call_response",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);

		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType, adResponse, channelType, isRtb, isTestMode);
		}

		// Clearing the start time makes the response log once per startAdCall, since a repeated call
		// returns early. The memoized request and format stay for the later logs of this ad call.
		adCallStartDate = null;
	}

	/**
	 * Clears the media load start timestamp.
	 */
	public void resetMediaLoadStart() {
		mediaLoadStartDate = null;
	}

	/**
	 * Marks the current timestamp for media load start.
	 */
	public void markMediaLoadStart() {
		mediaLoadStartDate = new Date();
	}

	/**
	 * Start the current ad call lifecycle
	 *
	 * @param adRequest   Ad request to memoize for current ad call
	 * @param type        format type to memoize for current ad call
	 * @param adUnitName  adunit Name
	 * @param adUnitPath  adunit Path
	 * @param isTestMode  test mode status
	 */
	public void startAdCall(@Nullable AdRequest adRequest, @Nullable SASFormatType type, @NonNull String adUnitName, @NonNull String adUnitPath, boolean isTestMode) {
		// Starts the clock used by logAdCallResponse and resets the memoized context. A call made
		// while an earlier ad call is pending overwrites that call's start time.
		adCallStartDate = new Date();
		this.adRequest = adRequest;
		this.formatType = type;
		this.adUnitName = adUnitName;
		this.adUnitPath = adUnitPath;
		this.isTestMode = isTestMode;
	}

	/**
	 * Log a remote log indicating that an error occurred during the ad call (network error, network timeout...)
	 *
	 * @param exception Exception raised during the ad call
	 * @param adRequest0 {@code AdRequest} used during the ad call. Will fallback to memoized {@code AdRequest} if {@code null}
	 * @param formatType0   format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 */
	public void logAdCallError(@NonNull Exception exception, @Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0) {
		ErrorLogItem errorLogItem = new ErrorLogItem(exception.toString(), null, null, null);
		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(errorLogItem);

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad call error", SCSRemoteLog.LogLevel.ERROR, "ad_call_error",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			// The explicit argument wins, and the memoized value is used only when it is null. The
			// other methods with "0"-suffixed parameters follow the same rule.
			SASRemoteLogger.u().v(remoteLog,
					adRequest0 == null ? adRequest : adRequest0,
					formatType0 == null ? formatType : formatType0,
					null,
					SASRemoteLogger.ChannelType.UNKNOWN,
					isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that a timeout error occurred during the ad call
	 *
	 * @param exception     Exception raised during the ad call
	 * @param adRequest0 {@code AdRequest} used during the ad call. Will fallback to memoized {@code AdRequest} if {@code null}
	 * @param formatType0   format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 */
	public void logAdCallTimeout(@NonNull Exception exception, @Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0) {
		ErrorLogItem errorLogItem = new ErrorLogItem(exception.toString(), null, null, null);
		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(errorLogItem);

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad call timeout", SCSRemoteLog.LogLevel.WARNING, "ad_call_timeout",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog,
					adRequest0 == null ? adRequest : adRequest0,
					formatType0 == null ? formatType : formatType0,
					null,
					SASRemoteLogger.ChannelType.UNKNOWN,
					isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that the ad has been clicked
	 *
	 * @param adRequest0  {@code AdRequest} used during the ad call. Will fallback to memoized {@code AdRequest} if {@code null}
	 * @param formatType0 format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adResponse  ad response for the clicked ad
	 */
	public void logAdClicked(@Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0, @Nullable AdResponse adResponse) {

		// Clicks are logged only after logAdShown has set a display time. That time is never
		// cleared, so every later click measures from the most recent show.
		if (adShownDate != null) {

			// Unwrapped adResponse
			MediationInfo unwrappedAdResponse = null;
			if (adResponse != null) {
				unwrappedAdResponse = adResponse.getMediationInfo();
			}

			// Channel type
			SASRemoteLogger.ChannelType channelType = getChannelType(adResponse);

			// Base log measure node with shown time
			long shownTime = new Date().getTime() - adShownDate.getTime();

			HashMap<String, Object> logMeasureNdeNodeMap = new HashMap<>();
			// Click delay in milliseconds since the ad was shown. For example, shown at 5000 and
			// clicked at 7500 gives 2500.
			logMeasureNdeNodeMap.put("click_time", shownTime);
			MeasureNode logMeasureNode = new MeasureNode(logMeasureNdeNodeMap);
			ArrayList<LogNode> logNodeList = new ArrayList<>();
			logNodeList.add(logMeasureNode);

			SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad clicked", SCSRemoteLog.LogLevel.INFO, "ad_clicked",
					SdkEnvironment.getInstance().getEnvironment(), logNodeList);

			if(remoteLog != null) {
				SASRemoteLogger.u().v(remoteLog,
						adRequest0 == null ? adRequest : adRequest0,
						formatType0 == null ? formatType : formatType0,
						unwrappedAdResponse == null ? adResponse : unwrappedAdResponse,
						channelType,
						isRtb,
						isTestMode);
			}
		}
	}

	/**
	 * Log a remote log indicating that an error occurred when loading the ad
	 *
	 * @param exception         Exception raised during ad loading
	 * @param formatType0       format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adAdElement adElement of the ad being loaded
	 * @param logMediaNode      media info node containing media information for logging purpose.
	 */
	public void logAdLoadingError(@NonNull Exception exception, @Nullable SASFormatType formatType0, @Nullable SASAdElement adAdElement, @Nullable SASLogMediaNode logMediaNode) {

		// Unwrapped adResponse
		MediationInfo unwrappedAdAdElement = null;

		// Channel type
		SASRemoteLogger.ChannelType channelType = getChannelType(adAdElement);

		// Log node
		String adId = adAdElement != null ? adAdElement.b() : null;
		ErrorLogItem errorLogItem = new ErrorLogItem(exception.toString(), adId, null, null);

		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(errorLogItem);

		if (logMediaNode != null) {
			logNodeList.add(logMediaNode);
		}


		if(adAdElement != null) {
			// A RTB channel can come from the "rtb" extra even on a non-RTB logger. The isRtb
			// check keeps auction info out in that case. DIRECT and UNKNOWN add no node.
			switch (channelType) {
				case RTB:
					if (isRtb) {
						AuctionInfo auctionInfo = adAdElement.d();
						if (auctionInfo != null) {
							logNodeList.add(new NetworkInfoItem(auctionInfo.getNetworkName(), auctionInfo.getNetworkId()));
						}
					}
					break;
				case MEDIATION: {
					unwrappedAdAdElement = adAdElement.g();
				}
				break;
			}
		}

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad loading error", SCSRemoteLog.LogLevel.ERROR,
				"ad_loading_error",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			// No request parameter exists here, so the memoized request is always used.
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType0 == null ? formatType : formatType0,
					unwrappedAdAdElement == null ? adAdElement : unwrappedAdAdElement,
					channelType, isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that the ad has been loaded successfully
	 *
	 * @param formatType0 format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adAdElement adElement for the loaded ad
	 */
	public void logAdLoadingSuccess(@NonNull SASFormatType formatType0, @Nullable SASAdElement adAdElement) {
		// Unwrapped adResponse
		MediationInfo unwrappedAdAdElement = null;

		// Channel type
		SASRemoteLogger.ChannelType channelType = getChannelType(adAdElement);

		// A success log carries no error node. The list stays empty unless RTB auction info is
		// found.
		ArrayList<LogNode> logNodeList = new ArrayList<>();

		if (adAdElement != null) {
			switch (channelType) {
				case RTB: {
					if (isRtb) {
						AuctionInfo auctionInfo = adAdElement.d();
						if (auctionInfo != null) {
							logNodeList.add(new NetworkInfoItem(auctionInfo.getNetworkName(), auctionInfo.getNetworkId()));
						}
					}
				}
				break;
				case MEDIATION: {
					unwrappedAdAdElement = adAdElement.g();
				}
				break;
			}
		}

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad loading success", SCSRemoteLog.LogLevel.INFO, "ad_loading_success",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType0 == null ? formatType : formatType0,
					unwrappedAdAdElement == null ? adAdElement : unwrappedAdAdElement,
					channelType, isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that an error occurred during the ad loading process (timeout, etc.)
	 *
	 * @param exception     Exception raised during ad loading
	 * @param adRequest0     {@code AdRequest} used during the ad call. Will fallback to memoized {@code AdRequest} if {@code null}
	 * @param formatType0   format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adResponse    Ad Response corresponding to the ad call
	 * @param logMediaNode  media info node containing media information for logging purpose.
	 * @param channelType0 channel type of the call. Replaced by RTB for an RTB ad call with an ad response
	 */
	public void logAdLoadingTimeout(@NonNull Exception exception, @Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0, @Nullable AdResponse adResponse,
			@Nullable SASLogMediaNode logMediaNode, @Nullable SASRemoteLogger.ChannelType channelType0) {

		String adId = adResponse != null ? adResponse.getId() : null;
		ErrorLogItem errorLogItem = new ErrorLogItem(exception.toString(), adId, null, null);

		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(errorLogItem);

		if (logMediaNode != null) {
			logNodeList.add(logMediaNode);
		}

		// Channel type
		SASRemoteLogger.ChannelType channelType = channelType0;
		// An RTB logger with a response overrides the caller's channel type, which may otherwise
		// be null and is passed on as given.
		if (isRtb && (adResponse != null))
		{
			channelType = SASRemoteLogger.ChannelType.RTB;
			AuctionInfo auctionInfo = adResponse.getAuctionInfo();
			if (auctionInfo != null) {
				logNodeList.add(new NetworkInfoItem(auctionInfo.getNetworkName(), auctionInfo.getNetworkId()));
			}
		}


		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad loading timeout", SCSRemoteLog.LogLevel.WARNING, "ad_loading_timeout",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog,
					adRequest0 == null ? adRequest : adRequest0,
					formatType0 == null ? formatType : formatType0, adResponse, channelType, isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that the ad has been shown, and activate the corresponding shown flag for click time computing
	 *
	 * @param adRequest0  {@code AdRequest} used during the ad call. Will fallback to memoized {@code AdRequest} if {@code null}
	 * @param formatType0 format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adResponse  ad response for the shown ad
	 */
	public void logAdShown(@Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0, @Nullable AdResponse adResponse) {
		// The time is recorded before the log is built, so clicks are timed even when no remote
		// log results.
		adShownDate = new Date();

		// Unwrapped adResponse
		MediationInfo unwrappedAdResponse = null;
		if (adResponse != null) {
			unwrappedAdResponse = adResponse.getMediationInfo();
		}

		// Channel type
		SASRemoteLogger.ChannelType channelType = getChannelType(adResponse);

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad shown", SCSRemoteLog.LogLevel.INFO, "ad_shown",
				SdkEnvironment.getInstance().getEnvironment(), null);

		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest0 == null ? adRequest : adRequest0, formatType0 == null ? formatType : formatType0, unwrappedAdResponse == null ? adResponse : unwrappedAdResponse, channelType, isRtb, isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that autoredirect has been detected
	 *
	 * @param adRequest0  {@code AdRequest} used during the ad call, logged as is
	 * @param formatType0 format type of the ad call, logged as is
	 * @param adAdElement  adElement of the ad
	 */
	public void logAutoredirectDetected(@Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0, @Nullable SASAdElement adAdElement) {
		// Unwrapped adResponse
		MediationInfo unwrappedAdAdElement = null;

		// Uses the first non-null of the two element values, and null when there is no element.
		String adId = adAdElement != null ? (adAdElement.q() != null ? adAdElement.q() : adAdElement.D()) : null;
		ErrorLogItem errorLogItem = new ErrorLogItem("Autoredirect detected.", adId, null, null);
		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(errorLogItem);

		if (adAdElement != null) {
			// Unlike the loading logs, the element is unwrapped here whatever its channel type.
			unwrappedAdAdElement = adAdElement.g();
		}

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Autoredirect detected", SCSRemoteLog.LogLevel.WARNING, "quality_autoredirect_detected",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			// Request and format are logged as given, with no fallback to the memoized values.
			SASRemoteLogger.u().v(remoteLog, adRequest0, formatType0,
					unwrappedAdAdElement == null ? adAdElement : unwrappedAdAdElement,
					SASRemoteLogger.ChannelType.UNKNOWN, isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that the ad response parsing led to an invalid format
	 *
	 * @param exception  Exception raised during ad loading
	 * @param formatType0 format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adResponse  Ad Response corresponding to the ad call
	 * @param channelType0 channel type of the call. Replaced by RTB for an RTB ad call with an ad response
	 * @param unhandledType type of format that was determined unhandled, if information is available
	 */
	public void logAdResponseFormatError(@NonNull Exception exception, @Nullable SASFormatType formatType0, @Nullable AdResponse adResponse, @NonNull SASRemoteLogger.ChannelType channelType0, @Nullable String unhandledType) {
		// Without a response, the unhandled type name is sent in the ad id field.
		String adId = adResponse != null ? adResponse.getId() : unhandledType;
		ErrorLogItem errorLogItem = new ErrorLogItem(exception.toString(), adId, null, null);

		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(errorLogItem);

		// Channel type
		SASRemoteLogger.ChannelType channelType = channelType0;
		// Same RTB override as logAdLoadingTimeout, applied to a non-null caller channel type.
		if (isRtb && (adResponse != null)) {
			channelType = SASRemoteLogger.ChannelType.RTB;
			AuctionInfo auctionInfo = adResponse.getAuctionInfo();
			if (auctionInfo != null) {
				logNodeList.add(new NetworkInfoItem(auctionInfo.getNetworkName(), auctionInfo.getNetworkId()));
			}
		}

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad response invalid format error", SCSRemoteLog.LogLevel.ERROR,
				"ad_response_invalid_format_error",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType0 == null ? formatType : formatType0,
					adResponse,
					channelType, isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that some elements were missing in the ad response JSON
	 *
	 * @param exception      Exception raised during the parsing
	 * @param adRequest0 {@code AdRequest} used during the ad call. Will fallback to memoized {@code AdRequest} if {@code null}
	 * @param formatType0  format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adResponse  ad response used for rendering ad
	 * @param unhandledType type of format that was determined unhandled, if information is available
	 */
	public void logAdResponseJsonError(@NonNull Exception exception, @Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0, @Nullable AdResponse adResponse, @Nullable String unhandledType) {
		String adId = adResponse != null ? adResponse.getId() : unhandledType;
		// This is the only log that sends the ad unit name and path. Both are empty until
		// startAdCall sets them.
		ErrorLogItem errorLogItem = new ErrorLogItem(exception.toString(), adId, adUnitName, adUnitPath);
		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(errorLogItem);

		if (isRtb && (adResponse != null)) {
			AuctionInfo auctionInfo = adResponse.getAuctionInfo();
			if (auctionInfo != null) {
				logNodeList.add(new NetworkInfoItem(auctionInfo.getNetworkName(), auctionInfo.getNetworkId()));
			}
		}

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad response JSON parsing error", SCSRemoteLog.LogLevel.ERROR,
				"ad_response_json_parsing_error",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest0 == null ? adRequest : adRequest0, formatType0 == null ? formatType : formatType0,
					adResponse,
					SASRemoteLogger.ChannelType.UNKNOWN, isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that an MRAID feature has been used
	 *
	 * @param mraidFeature MRAID feature used
	 * @param adRequest0   {@code AdRequest} used during the ad call. Will fallback to memoized {@code AdRequest} if {@code null}
	 * @param formatType0  format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adAdElement  adElement of the ad
	 */
	public void logMraidFeatureUsed(@Nullable String mraidFeature, @Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0, @Nullable SASAdElement adAdElement) {
		// A missing element is reported as "no data" rather than omitted.
		String adMarkup = adAdElement != null ? adAdElement.q() : "no data";

		HashMap<String, Object> logMeasureNodeMap = new HashMap<>();
		logMeasureNodeMap.put("ad_markup", adMarkup);
		MeasureNode logMeasureNode = new MeasureNode(logMeasureNodeMap);

		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(logMeasureNode);

		// String concatenation renders a null feature as "null" in the message.
		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("MRAID feature used : " + mraidFeature, SCSRemoteLog.LogLevel.DEBUG,
				"mraid_feature_used",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest0 == null ? adRequest : adRequest0, formatType0 == null ? formatType : formatType0,
					adAdElement,
					SASRemoteLogger.ChannelType.UNKNOWN, isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that a mediation error occurred
	 *
	 * @param exception  Exception raised during mediation
	 * @param adRequest0 {@code AdRequest} used during the ad call. Will fallback to memoized {@code AdRequest} if {@code null}
	 * @param formatType0   format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adResponse    Ad Response corresponding to the ad call
	 */
	public void logAdMediationError(@NonNull Exception exception, @Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0, @Nullable AdResponse adResponse) {
		String adId = adResponse != null ? adResponse.getId() : null;
		// A null message becomes an empty string here, not the exception's toString as in the
		// other error logs.
		String message = (exception.getMessage() != null ? exception.getMessage() : "");

		ErrorLogItem errorLogItem = new ErrorLogItem(message, adId, null, null);
		ArrayList<LogNode> logNodeList = new ArrayList<>();
		logNodeList.add(errorLogItem);

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad mediation error", SCSRemoteLog.LogLevel.ERROR, "ad_mediation_error",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);

		if(remoteLog != null) {
			// The channel is always MEDIATION, whatever the logger's RTB flag or the response.
			SASRemoteLogger.u().v(remoteLog, adRequest0 == null ? adRequest : adRequest0, formatType0 == null ? formatType : formatType0,
					adResponse,
					SASRemoteLogger.ChannelType.MEDIATION, isRtb,
					isTestMode);
		}
	}

	/**
	 * Sends remote logs indicating that the native ad has been loaded successfully
	 *
	 * @param formatType0 format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adAdElement  adElement for the loaded ad
	 */
	public void logNativeAdLoadingSuccess(@NonNull SASFormatType formatType0, @Nullable SASNativeAdElement adAdElement) {
		// Unwrapped adResponse
		MediationInfo unwrappedAdAdElement = null;

		// Channel type
		SASRemoteLogger.ChannelType channelType = getChannelType(adAdElement);

		ArrayList<LogNode> logNodeList = new ArrayList<>();

		// Native ads get no RTB auction info node; only mediation unwrapping applies.
		if ((adAdElement != null) && (channelType == SASRemoteLogger.ChannelType.MEDIATION)) {
			unwrappedAdAdElement = adAdElement.g();
		}

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Ad loading success", SCSRemoteLog.LogLevel.INFO, "ad_loading_success",
				SdkEnvironment.getInstance().getEnvironment(), logNodeList);
		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest, formatType0 == null ? formatType : formatType0,
					unwrappedAdAdElement == null ? adAdElement : unwrappedAdAdElement,
					channelType, isRtb,
					isTestMode);
		}
	}

	/**
	 * Log a remote log indicating that an unsupported deeplink has been detected in the ad response
	 *
	 * @param adRequest0  {@code AdRequest} used during the ad call. Will fallback to memoized {@code AdRequest} if {@code null}
	 * @param formatType0 format type to memoize for current ad call. Will fallback to memoized {@code SASFormatType} if {@code null}
	 * @param adResponse  ad response used for rendering ad
	 */
	public void logUnsupportedDeeplink(@Nullable AdRequest adRequest0, @Nullable SASFormatType formatType0, @Nullable AdResponse adResponse) {
		// Unwrapped adResponse
		MediationInfo unwrappedAdAdElement = null;
		if (adResponse != null) {
			unwrappedAdAdElement = adResponse.getMediationInfo();
		}

		SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Unsupported deeplink detected", SCSRemoteLog.LogLevel.INFO,
				"quality_unsupported_deeplink_detected",
				SdkEnvironment.getInstance().getEnvironment(), null);

		if(remoteLog != null) {
			SASRemoteLogger.u().v(remoteLog, adRequest0 == null ? adRequest : adRequest0, formatType0 == null ? formatType : formatType0,
					unwrappedAdAdElement == null ? adResponse : unwrappedAdAdElement,
					SASRemoteLogger.ChannelType.UNKNOWN, isRtb,
					isTestMode);
		}
	}

	/**
	 * Send remote logs with fetched media info
	 * @param element {@code SASAdElement} linked to log
	 * @param type   media type
	 * @param containerType media container type
	 * @param url media url
	 * @param duration media duration
	 * @param bitrate media bitrate
	 * @param width media width
	 * @param height media height
	 * @param vastLoadingTime vast loading time. Only logged if greater than zero
	 * @param impressionUrlList impression url list of the media
	 * @param clickTrackingUrlList click tracking url list of the media
	 */
	public void logMediaInfo(@Nullable SASAdElement element, @NonNull SASLogMediaNode.MediaType type,
			@NonNull SASLogMediaNode.ContainerType containerType, @NonNull String url,
			long duration, long bitrate, long width, long height,
			long vastLoadingTime, @Nullable List<String> impressionUrlList,
			@Nullable List<String> clickTrackingUrlList) {

		// Media info is logged only after markMediaLoadStart. Without a prior mark the whole call
		// is a no-op.
		if (mediaLoadStartDate != null) {
			// Milliseconds since markMediaLoadStart. For example, marked at 2000 and called at
			// 2600 gives 600.
			long loadingTime = new Date().getTime() - mediaLoadStartDate.getTime();

			// Clearing the start time means one mark yields at most one media info log.
			mediaLoadStartDate = null;
			AdResponse unwrappedAdAdElement = null;

			HashMap<String, Object> logMeasureNdeNodeMap = new HashMap<>();
			logMeasureNdeNodeMap.put("media_loading_time", loadingTime);
			// Zero or negative VAST loading times are treated as unknown and left out.
			if (vastLoadingTime > 0) {
				logMeasureNdeNodeMap.put("vast_loading_time", vastLoadingTime);
			}

			MeasureNode logMeasureNode = new MeasureNode(logMeasureNdeNodeMap);
			SASLogMediaNode logMediaNode = new SASLogMediaNode(type, containerType, url, duration, bitrate, width, height, impressionUrlList, clickTrackingUrlList);

			// Create the node list for this remote log
			ArrayList<LogNode> logNodeList = new ArrayList<>();
			logNodeList.add(logMeasureNode);
			logNodeList.add(logMediaNode);

			SASRemoteLogger.ChannelType channelType = getChannelType(element);
			if (element != null){
				switch (channelType) {
					case MEDIATION:
						unwrappedAdAdElement = element.g();
						break;

					case RTB: {
						if (isRtb) {
							AuctionInfo auctionInfo = element.d();
							if (auctionInfo != null) {
								logNodeList.add(new NetworkInfoItem(auctionInfo.getNetworkName(),
										auctionInfo.getNetworkId()));
							}
						}
					}
					break;

					default:
						break;
				}

			}

			SCSRemoteLog remoteLog = SASRemoteLogger.u().a("Media info", SCSRemoteLog.LogLevel.INFO, "media_info",
					SdkEnvironment.getInstance().getEnvironment(), logNodeList);

			if (remoteLog != null) {
				// Uses the memoized request and format only. This method takes no override for
				// either.
				SASRemoteLogger.u().v(remoteLog, adRequest, formatType, unwrappedAdAdElement == null ? element : unwrappedAdAdElement, channelType, isRtb, isTestMode);
			}
		}
	}
}

/*
 * Validates an incoming message for one channel. It first runs the channel's ordered chain of
 * expressions against checkData. It then requires SYS_HEAD with non-blank SERVICE_CODE and
 * SERVICE_SCENE, and looks up the service definition keyed by their concatenation. If that
 * definition asks for it, it also confirms the channel is in the definition's authorised list.
 * Every rejection writes a code and text into errData through SecurityTools.createFailMessage and
 * returns false; all configuration comes from the shared SecurityConfigStore instance.
 */
package com.renribex.bobjesb.security.check;

import com.dc.eai.data.CompositeData;
import com.dc.eai.data.Field;
import com.dc.eai.util.CompositeDataHelper;
import com.renribex.bobjesb.security.ISManager;
import com.renribex.bobjesb.security.config.SecurityConfigStore;
import com.renribex.bobjesb.security.config.ServiceAuthDefine;
import com.renribex.bobjesb.security.expression.ExpressionDefine;
import com.renribex.bobjesb.security.expression.SecurityExpression;
import com.renribex.bobjesb.security.util.SecurityTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UNFRONTSecurityCheck implements ISManager{
	private static Log log=LogFactory.getLog(UNFRONTSecurityCheck.class);
	public boolean doCheck(String channel,Object srcobj,CompositeData errData,Object configObj){
		boolean result = false;
		
		//拷贝数据到校验专用对象
		CompositeData checkData = new CompositeData();
		// The cast sits outside the try, so a srcobj that is not a CompositeData throws
		// ClassCastException to the caller instead of producing an EC01 reply.
		CompositeData inData = (CompositeData)srcobj;
		CompositeDataHelper.deepCopy(inData,checkData);

		try{
			//获得当前渠道所对应的校验算法链
			HashMap<String,String> attributes = (HashMap)configObj;
			// The store hands back a copy of the channel's list in sequence order with gaps
			// removed, or null when nothing was loaded for this channel.
			ArrayList channeRegulationList = SecurityConfigStore.getInstance().getChannelRegulation(channel);
			if(channeRegulationList != null){
				for (int i = 0; i < channeRegulationList.size(); i++) { 
					String expressionid = (String)channeRegulationList.get(i);
					// An id with no loaded definition yields null here; the exception this causes
					// on the next call is caught at the bottom and reported as EC01, not EC05.
					ExpressionDefine expressionDefine = SecurityConfigStore.getInstance().getExpressionByID(expressionid);
					//进行表达式的匹配校验
					SecurityExpression expression = expressionDefine.getExpressImpl();
					boolean checkResult = expression.machExpression(checkData);
					// The first expression that does not match ends the whole check with EC05, and
					// later expressions in the chain are not run.
					if(checkResult == false){
						//服务模式安全校验失败
						if(log.isErrorEnabled()) log.error("Channel:["+channel+"] Security check for expression:["+expressionid+"] failed, end security check");
						//设置应答信息
						SecurityTools.createFailMessage(checkData,errData,"EC05","渠道认证失败");
						return false;
					}else{
						//服务模式安全校验成功，继续执行后续校验
						if(log.isWarnEnabled()) log.warn("Channel:["+channel+"] Security check for expression:["+expressionid+"] success!");
					}
				}
			}else{
				// A channel with no chain is not rejected; the service checks below still decide
				// the result.
				if(log.isWarnEnabled()) log.warn("未获取到渠道:["+channel+"]认证配置信息，不做渠道认证");
			}

			//获得SYS_HEAD对象
			CompositeData syshead = checkData.getStruct("SYS_HEAD");
			if(syshead == null){
				//上送报文不合法
				SecurityTools.createFailMessage(checkData,errData,"EC01","上送报文SYS_HEAD为空");
				return false;
			}
			
			//获取SERVICE_CODE
				//如果不存在或值为空，上送报文不合法
			Field serviceCodeField = syshead.getField("SERVICE_CODE");
			if(serviceCodeField == null){
				SecurityTools.createFailMessage(checkData,errData,"EC01","上送报文SERVICE_CODE域不存在");
				return false;
			}
			String serviceCode = serviceCodeField.strValue();
			// Values of only whitespace count as empty, so a SERVICE_CODE of "  " is rejected with
			// EC01.
			if(serviceCode.trim().equals("")){
				SecurityTools.createFailMessage(checkData,errData,"EC01","上送报文SERVICE_CODE值为空");
				return false;
			}
			
			//获取SERVICE_SCENE
				//如果不存在或值为空，上送报文不合法
			Field serviceSceneField = syshead.getField("SERVICE_SCENE");
			if(serviceSceneField == null){
				SecurityTools.createFailMessage(checkData,errData,"EC01","上送报文SERVICE_SCENE域不存在");
				return false;
			}
			String serviceScene = serviceSceneField.strValue();
			if(serviceScene.trim().equals("")){
				SecurityTools.createFailMessage(checkData,errData,"EC01","上送报文SERVICE_SCENE值为空");
				return false;
			}
			
			//获取所请求服务信息ID（服务代码+服务场景代码），如果配置信息中没有对应的配置信息，上送报文不合法
			//serviceID结构是服务代码+服务场景代码
			String serviceID = serviceCode + serviceScene;
			// The key is a plain join with no separator, matching how ServiceAuthDefine builds its
			// id: code "0101" with scene "02" gives "010102", and so does code "01010" with scene
			// "2".
			ServiceAuthDefine serviceAuthDefine = SecurityConfigStore.getInstance().getServiceAuthByID(serviceID);
			if(serviceAuthDefine == null){
				SecurityTools.createFailMessage(checkData,errData,"EC01","非法服务访问");
				return false;
			}
			//获取是否进行渠道核对的标识，进行相应的校验逻辑
				//不作渠道校验，则直接返回逻辑为真的结果继续执行后续流程
				//须作渠道校验，获取授权可用的渠道列表，判断当前渠道是否在列表中，如果不在列表中，报文不合法
			boolean isChannelCheck = serviceAuthDefine.getIsChannelCheck();
			// When the flag is false, any channel may call the service.
			if(isChannelCheck == true){
				// The match needs a comma on both sides: for channel "C1", ",C1,C2," passes, but
				// "C1,C2," and ",C11," fail, so the configured string must start and end with a
				// comma.
				String authChannel = serviceAuthDefine.getAuthChannel();
				//获取授权渠道信息:格式为,渠道1,渠道2,渠道3,规则: ,AccessChannel,有渠道授权和无渠道授权配置格式兼容
				if(authChannel.indexOf(","+channel+",") == -1){
					//该服务并非对当前渠道授权，则直接返回错误信息
					SecurityTools.createFailMessage(checkData,errData,"EC01","未授权服务访问");
					return false;
				}
			}
			
			//校验成功，返回成功标识
			result = true;
		}catch(Exception e){
			// Any exception in the steps above leaves result false and puts the exception message
			// into an EC01 reply.
			if(log.isErrorEnabled()) log.error("Security check catch excepton ,check false!",e);
			SecurityTools.createFailMessage(checkData,errData,"EC01","安全认证异常:"+e.getMessage());
		}
		
		// True only when every step above passed without returning early.
		return result;
	}
}

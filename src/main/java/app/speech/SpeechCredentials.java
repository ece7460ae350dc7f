package app.speech;

/**
 * 语音识别凭据类
 * 用于存储Azure语音服务的认证信息
 */
class SpeechCredentials {
	// 区域信息
	final String region;
	// 订阅密钥
	final String subscriptionKey;

	/**
	 * 构造函数
	 * @param region 区域信息
	 * @param subscriptionKey 订阅密钥
	 */
	SpeechCredentials(String region, String subscriptionKey) {
		this.region = region;
		this.subscriptionKey = subscriptionKey;
	}
}

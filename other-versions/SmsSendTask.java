/*
 * Runs as a TimerTask that sends one text message to the number at EffectPlayer.selectedIndex,
 * with the matching entry from messages as its body. It reports through sendStatus: 2 on success,
 * 3 on a blank number or any exception.
 */
import java.util.TimerTask;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// 短信发送任务：使用 MessageConnection 发送短信
final class SmsSendTask extends TimerTask {

	public final void run() {

		String phoneNumber = EffectPlayer.phoneNumbers[ EffectPlayer.selectedIndex ];

		// A blank number fails at once, without opening a connection.
		if ( phoneNumber.trim().equals( "" ) ) {

			EffectPlayer.sendStatus = 3;
			return;
		}
		Connection opened = null;
		try {

			// 组装 SMS URL 和消息内容
			String address = "sms://" + phoneNumber;
			String content = EffectPlayer.messages[ EffectPlayer.selectedIndex ];

			// 打开短信连接，创建消息并发送
			opened = Connector.open( address );
			MessageConnection conn = (MessageConnection)opened;
			TextMessage msg = (TextMessage)conn.newMessage( "text" );
			msg.setAddress( address );
			msg.setPayloadText( content );
			conn.send( msg );
			EffectPlayer.sendStatus = 2;

			return;
		} catch ( Exception e ) {

			// 设置失败标志
			EffectPlayer.sendStatus = 3;
		} finally {

			// Runs on every path, including the return after sending; errors while closing are
			// ignored.
			if ( opened != null ) {
				try {
					opened.close();
				} catch ( Exception e ) {
				}
			}
		}

	}

}

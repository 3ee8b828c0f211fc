package net.elrivo.themeinstaller.PROMPT_1304657910575;

public interface AuthImpl
{
// 마켓타입
	public static int TSTORE = 0;
	public static int OZSTORE = 1; 	
	public static int KTSTORE = 2; 
	
	/**
	 * Broadcast action and int extra key for the license result: 1 allowed, 0 denied, -1
	 * application error.
	 */
	public static final String AUTH_ACTION = "net.elrivo.themeinstaller.PROMPT_1304657910575.Colorful.AUTH_ACTION";
	public static final String AUTH_RESULT = "net.elrivo.themeinstaller.PROMPT_1304657910575.Colorful.AUTH_RESULT";
	
	/**
	 * 마켓 인증
	 * @return boolean 사용자 인증 요청 성공/실패 여부
	 */
	boolean runAuthentication();	
	
	/**
	 * 테마샵 설치
	 * @return boolean 설치 시작 성공/실패 여부
	 */
	boolean installThemeShop();
	
	/**
	 * 마켓 타입을 반환한다.
	 */
	String getMarketType();
}

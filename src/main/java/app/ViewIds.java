package app;

/**
 * Names come in sets (X, X0, X1 and sometimes X2), but values do not follow a fixed offset: viewA
 * is 2131361939 and viewB 2131361940, yet viewH is 2131361948. Never derive one ID from another by
 * arithmetic.
 */
public abstract class ViewIds {
	public static int viewA = 2131361939;	
	public static int viewA0 = 2131362044;	
	public static int viewA1 = 2131362380;	
	public static int viewA2 = 2131362542;		
	public static int viewB = 2131361940;	
	public static int viewB0 = 2131362045;	
	public static int viewB1 = 2131362381;	
	public static int viewB2 = 2131362544;		
	public static int viewC = 2131361941;	
	public static int viewC0 = 2131362066;	
	public static int viewC1 = 2131362382;	
	public static int viewC2 = 2131362545;		
	public static int viewD = 2131361942;	
	public static int viewD0 = 2131362067;	
	public static int viewD1 = 2131362383;	
	public static int viewD2 = 2131362546;		
	public static int viewE = 2131361943;	
	public static int viewE0 = 2131362068;	
	public static int viewE1 = 2131362384;	
	public static int viewE2 = 2131362547;		
	public static int viewF = 2131361944;	
	public static int viewF0 = 2131362069;	
	public static int viewF1 = 2131362393;	
	public static int viewF2 = 2131362548;		
	public static int viewG = 2131361945;	
	public static int viewG0 = 2131362070;	
	public static int viewG1 = 2131362402;	
	public static int viewG2 = 2131362549;		
	/**
	 * The gap after viewG (2131361945 to 2131361948) shows that consecutive names need not hold
	 * consecutive values.
	 */
	public static int viewH = 2131361948;	
	public static int viewH0 = 2131362073;	
	public static int viewH1 = 2131362403;	
	public static int viewH2 = 2131362550;		
	public static int viewI = 2131361949;	
	public static int viewI0 = 2131362074;	
	public static int viewI1 = 2131362406;	
	public static int viewI2 = 2131362552;		
	public static int viewJ = 2131361950;	
	public static int viewJ0 = 2131362075;	
	public static int viewJ1 = 2131362407;	
	public static int viewJ2 = 2131362554;		
	public static int viewK = 2131361951;	
	public static int viewK0 = 2131362076;	
	public static int viewK1 = 2131362409;	
	public static int viewK2 = 2131362555;		
	public static int viewL = 2131361952;	
	public static int viewL0 = 2131362077;	
	public static int viewL1 = 2131362413;	
	public static int viewL2 = 2131362556;		
	public static int viewM = 2131361954;	
	public static int viewM0 = 2131362078;	
	public static int viewM1 = 2131362414;	
	public static int viewM2 = 2131362557;		
	public static int viewN = 2131361955;	
	public static int viewN0 = 2131362079;	
	public static int viewN1 = 2131362421;	
	public static int viewN2 = 2131362561;		
	public static int viewO = 2131361957;	
	public static int viewO0 = 2131362080;	
	public static int viewO1 = 2131362422;	
	public static int viewO2 = 2131362586;		
	/**
	 * From viewP to viewZ there is no "2" member, so code looping over suffixes must stop at 1 for
	 * these letters.
	 */
	public static int viewP = 2131361959;	
	public static int viewP0 = 2131362081;	
	public static int viewP1 = 2131362453;		
	public static int viewQ = 2131361960;	
	public static int viewQ0 = 2131362082;	
	public static int viewQ1 = 2131362454;		
	public static int viewR = 2131361961;	
	public static int viewR0 = 2131362083;	
	public static int viewR1 = 2131362460;		
	public static int viewS = 2131361962;	
	public static int viewS0 = 2131362096;	
	public static int viewS1 = 2131362461;		
	public static int viewT = 2131361963;	
	public static int viewT0 = 2131362100;	
	public static int viewT1 = 2131362478;		
	public static int viewU = 2131361964;	
	public static int viewU0 = 2131362110;	
	public static int viewU1 = 2131362479;		
	public static int viewV = 2131361965;	
	public static int viewV0 = 2131362127;	
	public static int viewV1 = 2131362480;		
	public static int viewW = 2131361966;	
	public static int viewW0 = 2131362137;	
	public static int viewW1 = 2131362481;		
	public static int viewX = 2131361967;	
	public static int viewX0 = 2131362141;	
	public static int viewX1 = 2131362483;		
	public static int viewY = 2131361971;	
	public static int viewY0 = 2131362142;	
	public static int viewY1 = 2131362484;		
	public static int viewZ = 2131361977;	
	public static int viewZ0 = 2131362145;	
	public static int viewZ1 = 2131362485;		
	/**
	 * Lowercase names form a separate series with different values. viewa is 2131361796, not
	 * viewA's 2131361939, so a case slip silently selects another ID.
	 */
	public static int viewa = 2131361796;	
	public static int viewa0 = 2131361978;	
	public static int viewa1 = 2131362149;	
	public static int viewa2 = 2131362487;		
	public static int viewb = 2131361798;	
	public static int viewb0 = 2131361981;	
	public static int viewb1 = 2131362151;	
	public static int viewb2 = 2131362504;		
	public static int viewc = 2131361799;	
	public static int viewc0 = 2131361982;	
	public static int viewc1 = 2131362152;	
	public static int viewc2 = 2131362506;		
	public static int viewd = 2131361821;	
	public static int viewd0 = 2131361983;	
	public static int viewd1 = 2131362161;	
	public static int viewd2 = 2131362508;		
	public static int viewe = 2131361875;	
	public static int viewe0 = 2131361984;	
	public static int viewe1 = 2131362167;	
	public static int viewe2 = 2131362511;		
	public static int viewf = 2131361876;	
	public static int viewf0 = 2131361985;	
	public static int viewf1 = 2131362183;	
	public static int viewf2 = 2131362514;		
	public static int viewg = 2131361877;	
	public static int viewg0 = 2131361986;	
	public static int viewg1 = 2131362184;	
	public static int viewg2 = 2131362518;		
	public static int viewh = 2131361878;	
	public static int viewh0 = 2131361987;	
	public static int viewh1 = 2131362186;	
	public static int viewh2 = 2131362519;		
	public static int viewi = 2131361882;	
	public static int viewi0 = 2131361988;	
	public static int viewi1 = 2131362194;	
	public static int viewi2 = 2131362520;		
	public static int viewj = 2131361889;	
	public static int viewj0 = 2131361989;	
	public static int viewj1 = 2131362195;	
	public static int viewj2 = 2131362522;		
	public static int viewk = 2131361891;	
	public static int viewk0 = 2131361990;	
	public static int viewk1 = 2131362196;	
	public static int viewk2 = 2131362523;		
	public static int viewl = 2131361895;	
	public static int viewl0 = 2131361991;	
	public static int viewl1 = 2131362198;	
	public static int viewl2 = 2131362525;		
	public static int viewm = 2131361896;	
	public static int viewm0 = 2131361992;	
	public static int viewm1 = 2131362200;	
	public static int viewm2 = 2131362526;		
	public static int viewn = 2131361923;	
	public static int viewn0 = 2131361997;	
	public static int viewn1 = 2131362202;	
	public static int viewn2 = 2131362527;		
	public static int viewo = 2131361927;	
	public static int viewo0 = 2131362004;	
	public static int viewo1 = 2131362203;	
	public static int viewo2 = 2131362528;		
	public static int viewp = 2131361928;	
	public static int viewp0 = 2131362009;	
	public static int viewp1 = 2131362271;	
	public static int viewp2 = 2131362529;		
	public static int viewq = 2131361929;	
	public static int viewq0 = 2131362018;	
	public static int viewq1 = 2131362273;	
	public static int viewq2 = 2131362530;		
	public static int viewr = 2131361930;	
	public static int viewr0 = 2131362023;	
	public static int viewr1 = 2131362285;	
	public static int viewr2 = 2131362531;		
	public static int views = 2131361931;	
	public static int views0 = 2131362029;	
	public static int views1 = 2131362303;	
	public static int views2 = 2131362532;		
	public static int viewt = 2131361932;	
	public static int viewt0 = 2131362037;	
	public static int viewt1 = 2131362304;	
	public static int viewt2 = 2131362533;		
	public static int viewu = 2131361933;	
	public static int viewu0 = 2131362038;	
	public static int viewu1 = 2131362309;	
	public static int viewu2 = 2131362534;		
	public static int viewv = 2131361934;	
	public static int viewv0 = 2131362039;	
	public static int viewv1 = 2131362326;	
	public static int viewv2 = 2131362535;		
	public static int vieww = 2131361935;	
	public static int vieww0 = 2131362040;	
	public static int vieww1 = 2131362334;	
	public static int vieww2 = 2131362536;		
	public static int viewx = 2131361936;	
	public static int viewx0 = 2131362041;	
	public static int viewx1 = 2131362337;	
	public static int viewx2 = 2131362537;		
	public static int viewy = 2131361937;	
	public static int viewy0 = 2131362042;	
	public static int viewy1 = 2131362362;	
	public static int viewy2 = 2131362538;		
	public static int viewz = 2131361938;	
	public static int viewz0 = 2131362043;	
	public static int viewz1 = 2131362379;	
	public static int viewz2 = 2131362541;		

 }

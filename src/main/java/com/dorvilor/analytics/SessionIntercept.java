package com.dorvilor.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Target : 어노테이션을 적용할 위치를 선택, 즉 메소드 선언부에 붙이려면 ElementType.METHOD<br/>
 * 필드 선언에 Annotation을 로용하려면 ElementType.FIELD로 지정한다.
 * @Retention : 유지 옵션 (RententionPolicy 열거형)<br/>
 * RententionPolicy.SOURCE : 컴파일러가 컴파일할 때만 읽을 수 있음<br/>
 * RententionPolicy.CLASS : 컴파일러가 to-byte-code로 변환할 때만 읽을 수 있음<br/>
 * RententionPolicy.RUNTIME : 실행중에도 읽을 수 있음
 */
@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface SessionIntercept {

}

/*
 * Empty class: declares no fields or methods, so it carries no data.
 */
package com.ixderio.haifu.haifu.base.component.http.bean;

public class UpdateBean {
}

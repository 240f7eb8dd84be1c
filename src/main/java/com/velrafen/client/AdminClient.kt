/*
 * Immutable view of one client in the admin listing, covering identity, contact, traffic quota and
 * usage, plan, access flags and connection links; every field has an empty or zero default, so
 * partial data still builds an instance.
 */
package com.velrafen.client

data class AdminClient(
    val id: Int = 0, val name:String="", val email:String="", val phone:String="", val phoneRaw:String="",
    val extKey:String="", val balance:Double=0.0, val limitGb:Double=0.0, val usedGb:Double=0.0, val percent:Int=0,
    val enabled:Boolean=false, val allowed:Boolean=false, val reason:String="",
    val plan:String="", val planId:Int=0, val paidStr:String="", val isAdmin:Boolean=false, val online:Boolean=false,
    val createdAt:String="", val source:String="", val sourceLabel:String="", val imported:Boolean=false,
    val subUrl:String="", val vless:String="", val cabinet:String="",
    val connectedHosts: List<String> = emptyList(),
)

/*
 * Declares an AdUnit subtype that passes its constructor arguments unchanged to AdUnit and adds
 * nothing.
 */
package `in`.mellavo.admon.model.adUnitModel

class AdUnitAo(
    id:Int,
    name: String,
    NoOfRequests:Int,
    adUnitId:String,
    trackP:String,
    trackG:String,
    priority:Int,
    weight:Int)
    : AdUnit(id,name,NoOfRequests,adUnitId,trackP,trackG,priority,weight)
{

}

package entity

class Address {
    class DeliveryInfo
    class DeliveryInfoRequest
}
class Banners
class BonusProgram
class Catalog
class CatalogItem
class Category
class CreateOrderResult
class GiftItem
class InfoPage
class Order
class OrderDetails {
    class Status
}

